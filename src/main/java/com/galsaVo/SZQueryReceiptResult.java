/*
 * Polls a payment-status endpoint on a Timer thread every 3 seconds until the trade succeeds, a
 * query fails, the order is superseded or the query limit is passed. Each instance owns its Timer,
 * created in the constructor. startTask begins polling and stopTask cancels it for good.
 * callback_g receives success or failure from the Timer's background thread, not the UI thread.
 */
package com.galsaVo;

import android.app.Activity;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SZQueryReceiptResult {
	public static String TAG 					= "SZQueryReceiptResult";
	
	public Activity sourceActivity 				= null;
	public Timer taskTimer	 					= null;
	/**
	 * Incremented as soon as each request is issued, not when its answer arrives.
	 */
	public int tradeQueryCnt 					= 0;
	/**
	 * Stops a second "s" response from triggering a second success callback when responses
	 * overlap.
	 */
	public boolean stopCallback; // 停止回调
	
	public String tradeQueryUrl; // 查询地址
	public JSONObject lastTradeParam; //交易接口请求参数
	public PayReqCallback callback_g; // 交易结果回调
	
	public SZQueryReceiptResult() {
		if (taskTimer == null) {
			taskTimer = new Timer();
		}
	}
	
	public void startTask(){
		// The first run has zero delay, and later runs follow every 3000 ms.
		taskTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				doQuery();
			}
		}, 0, 3000);
	}
	
	// 查收款结果
	public void doQuery() {
		// Counts 0 through 120 each send a query, so the 122nd tick, 363 seconds after start,
		// reports query_timeout.
		if (tradeQueryCnt > 120) {
			stopTask();
			tradeQueryCnt = 0;
			Log.i(TAG, "查询次数过多，停止查询");
			
			JSONObject errorRe = new JSONObject();
			try {
				errorRe.put("result", "query_timeout");
				errorRe.put("data", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callback_g.onFailure(errorRe);
		} else {
			Log.d(TAG, "当前查询次数" + tradeQueryCnt);
			
			String bizOrderNumber = null;
			try {
				bizOrderNumber = lastTradeParam.getString("bizOrderNumber");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String lastBiz = GlobalVars.sharedInstance().lastScanPayBizOrderNumber;
			Log.i(TAG, "bizOrderNumber: "+bizOrderNumber+" , lastBiz :"+lastBiz);
			// A newer scanTrade or generateQRCode overwrites lastScanPayBizOrderNumber, so an
			// older poller stops here without calling its callback.
			if (bizOrderNumber != null && lastBiz.equals(bizOrderNumber)) {
				requestTradeQuery();
			} else {
				Log.i(TAG, "bizOrderNumber: "+bizOrderNumber+"被覆盖，终止查询");
				stopTask();
			}
		}
	}
	
	public void requestTradeQuery() {
		try {
			// Changes the shared lastTradeParam object itself, so the caller's data also gains
			// "tradeType".
			lastTradeParam.put("tradeType", "1");

			PayReq.queryPayResultNew(tradeQueryUrl, lastTradeParam, new PayReqCallback() {
				@Override
				public void onSuccess(final JSONObject response) {
					try {
						String txnStatus = response.getString("txnStatus");
						// Any status other than "s" leaves the timer running, so the next tick
						// queries again.
						if ("s".equals(txnStatus)) {
							tradeQueryCnt = 0;
							if (stopCallback) return;
							
							// 播放成功音效
							GlobalVars.sharedInstance().playRingForPaySuccess();
							stopCallback = true;

							JSONObject dataObj = new JSONObject();
							dataObj.put("result", "success");
							dataObj.put("data", response);
							
							callback_g.onSuccess(dataObj);
							stopTask();
							
							// 扫码收款时没有二维码页面
							if (sourceActivity != null) {
								sourceActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Closes the code page through MycodeActivity's static
										// thisCode reference.
										MycodeActivity.thisCode.finish();
									}
								});
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(final JSONObject response) {
					JSONObject errorRe = new JSONObject();
					try {
						String resMsg = "网络异常，请稍后重试";
						if (response != null) {
							resMsg = response.getString("resMsg");
						}
						errorRe.put("data", resMsg);
						errorRe.put("result", "failed");
						
						callback_g.onFailure(errorRe);
						// A single failed query ends polling; there is no retry.
						stopTask();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			tradeQueryCnt++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void stopTask() {
		// Timer.cancel cannot be undone, and setting the field to null turns later stopTask calls
		// into no-ops, so this instance cannot poll again.
		if(taskTimer != null) {
			taskTimer.cancel();
			taskTimer = null;
		}
	}
}
