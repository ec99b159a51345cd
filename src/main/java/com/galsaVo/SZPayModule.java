/*
 * Connects JSON option arrays from a caller to four payment flows: scanning a code, charging a
 * scanned code, showing a collection QR code, and refunding. openScaner opens ScanActivity and
 * hands it a Handler through GlobalVars; the scanned text comes back through that handler and goes
 * to callback_g. scanTrade and generateQRCode add a fresh merchantInput and bizOrderNumber to the
 * request, send it, and on success start an SZQueryReceiptResult poller that reports the final
 * result. The bizOrderNumber is also stored in GlobalVars, where a newer order replaces an older
 * one. sourceActivity must be set before openScaner, generateQRCode or showMycodeActivity runs.
 */
package com.galsaVo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galsaVo.scan.ScanActivity;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SZPayModule implements Serializable {
	public static String TAG = "SZPayModule";

	public Activity sourceActivity = null;
	/**
	 * Holds the callback for openScaner; scanGetContent calls it after the scan message arrives.
	 */
	public PayReqCallback callback_g = null;
	/**
	 * Set by generateQRCode and read later by showMycodeActivity for the amount shown on the code
	 * page.
	 */
	public JSONObject lastData_g = null; //收款码二维码接口请求参数
	
	public void openScaner(final JSONArray options, PayReqCallback callback){
		// Only logs which thread is calling; it does not change threads.
		isUIThread("openScaner");
		
		this.callback_g = callback;
		sourceActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Only the first element is read; an empty array throws JSONException, which
					// is caught and printed, so no callback fires.
					JSONObject dataObj = options.getJSONObject(0);
					Log.i(TAG, "openScaner params: " + dataObj.toString());
					
					String actualAmt = dataObj.getString("actualAmt"); // 实际支付金额
					
					Intent intent = new Intent(sourceActivity, ScanActivity.class);
					intent.putExtra("totalSrcAmt", actualAmt);
					intent.putExtra("discounted_price", "0");
					intent.putExtra("PAGETYPE", GlobalVars.SCAN_PAY);
					
					// 设置接收消息钩子
					GlobalVars.sharedInstance().payHandler = payHandler;
					// The handler must be registered in GlobalVars before ScanActivity starts, or
					// the scan result has nowhere to be posted.
					sourceActivity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	// 处理主线程回调消息
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 1 with a "ScanContent" string in the bundle is handled; all other
			// messages are ignored.
			if(msg.what == 1) {// 已扫描
				Bundle data = msg.getData();
				String	scanContent	= data.getString("ScanContent");
				scanGetContent(scanContent);
			}
		}
	};

	public void scanGetContent(String scanContent) {
		try {
			// Clears both the global hook and sourceActivity, so the next openScaner needs
			// sourceActivity set again; the caller receives {"data": scanContent}.
			GlobalVars.sharedInstance().payHandler = null;
			sourceActivity = null;
			Log.i(TAG, "scanContent: "+scanContent);
			
			JSONObject dataObj = new JSONObject();
			dataObj.put("data", scanContent);
			
			callback_g.onSuccess(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * sourceActivity is not passed to the poller here, so a successful query does not try to close
	 * a code page.
	 */
	public void scanTrade(JSONArray options, PayReqCallback callback) {
		try {
			JSONObject inP = options.getJSONObject(0);
			Log.i(TAG, "scanTrade params: " + inP.toString());
			
			// 获取参数
			final String payUrl = inP.getString("payUrl");
			final String tradeQueryUrl = inP.getString("payQueryUrl");
			final JSONObject lastData = inP.getJSONObject("data");
			JSONObject encryptParams = inP.getJSONObject("encryptParams");
			
			// 业务参数编码
			lastData.put("merchantInput", GlobalVars.getUUID());
			// Storing the number globally means any poller from an earlier order sees a mismatch
			// in doQuery and stops, while the poller started for this order matches.
			String bizOrderNumber = GlobalVars.getBizOrderNumber(); //业务订单号
			lastData.put("bizOrderNumber", bizOrderNumber);
			GlobalVars.sharedInstance().lastScanPayBizOrderNumber = bizOrderNumber;
			
			Log.i(TAG, "扫码收款参数：" + lastData.toString());
			
			// 请求交易接口
			PayReq.sendPayReverseReqNew(payUrl, lastData, encryptParams, new PayReqCallback() {
				@Override
				public void onSuccess(final JSONObject result) {
					// 请求查询结果线程
					SZQueryReceiptResult qPayResult = new SZQueryReceiptResult();
					// The same lastData object, carrying this bizOrderNumber, is handed to the
					// poller; the success callback comes only from the poller, not from the trade
					// request.
					qPayResult.lastTradeParam = lastData;
					qPayResult.tradeQueryUrl = tradeQueryUrl;
					qPayResult.callback_g = callback;
					
					qPayResult.startTask();
				}
				
				@Override
				public void onFailure(final JSONObject response) {
					JSONObject errorRe = new JSONObject();
					try {
						String resMsg = "网络异常，请稍后重试";
						if (response != null) {
							// The fallback message is used only when response is null; a response
							// without "resMsg" throws JSONException, and callback.onFailure is
							// then skipped.
							resMsg = response.getString("resMsg");
						}
						errorRe.put("result", "failed");
						errorRe.put("data", resMsg);
						callback.onFailure(errorRe);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 收款码支付
	public void generateQRCode(JSONArray options, final PayReqCallback callback) {
		try {
			isUIThread("generateQRCode");
			JSONObject inP = options.getJSONObject(0);
			Log.i(TAG, "generateQRCode params: " + inP.toString());
			
			// 获取参数
			final String qrcodeUrl = inP.getString("qrcodeUrl");
			final String tradeQueryUrl = inP.getString("payQueryUrl");
			final JSONObject lastData = inP.getJSONObject("data");
			final JSONObject encryptParams = inP.getJSONObject("encryptParams");
			
			// 业务参数编码
			lastData.put("merchantInput", GlobalVars.getUUID());
			String bizOrderNumber = GlobalVars.getBizOrderNumber(); //业务订单号
			lastData.put("bizOrderNumber", bizOrderNumber);
			GlobalVars.sharedInstance().lastScanPayBizOrderNumber = bizOrderNumber;
			
			Log.i(TAG, "收款码收款参数：" + lastData.toString());
			// Kept so showMycodeActivity can read "srcAmt" after the request returns.
			lastData_g = lastData;
			
			// 请求交易接口
			final Activity sAct = sourceActivity;
			PayReq.fetchPayCodeReq(qrcodeUrl, lastData, encryptParams, new PayReqCallback() {
				@Override
				public void onSuccess(final JSONObject response) {
					// 打开二维码页面
					isUIThread("fetchPayCodeReq onSuccess");
					// The page is posted to the UI thread and polling starts at once, without
					// waiting for the page to appear.
					showMycodeActivity(response);
					
					// 请求查询结果线程
					SZQueryReceiptResult qPayResult = new SZQueryReceiptResult();
					qPayResult.lastTradeParam = lastData;
					qPayResult.tradeQueryUrl = tradeQueryUrl;
					qPayResult.callback_g = callback;
					// With an activity set, a successful query also finishes MycodeActivity.
					qPayResult.sourceActivity = sAct;
					
					qPayResult.startTask();
				}
				
				@Override
				public void onFailure(final JSONObject response) {
					JSONObject errorRe = new JSONObject();
					try {
						String resMsg = "网络异常，请稍后重试";
						if (response != null) {
							resMsg = response.getString("resMsg");
						}
						errorRe.put("result", "failed");
						errorRe.put("data", resMsg);
						callback.onFailure(errorRe);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds no order number and starts no polling; one response decides the outcome, and success
	 * always reports the same fixed message.
	 */
	public void refundPayHttp(JSONArray options, final PayReqCallback callback) {
		try {
			isUIThread("refundPayHttp");
			JSONObject inP = options.getJSONObject(0);
			Log.i(TAG, "refundPayHttp params: " + inP.toString());
			
			// 获取参数
			final String refundUrl = inP.getString("payRefundUrl");
			final JSONObject lastData = inP.getJSONObject("data");
			
			// 请求交易接口
			PayReq.payRefund(refundUrl, lastData, new PayReqCallback() {
				@Override
				public void onSuccess(final JSONObject response) {
					JSONObject result = new JSONObject();
					try {
						result.put("result", "success");
						result.put("data", "退款成功");
						callback.onSuccess(result);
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
						errorRe.put("result", "failed");
						errorRe.put("data", resMsg);
						callback.onFailure(errorRe);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 打开二维码页面
	public void showMycodeActivity(final JSONObject response) {
		// Needs sourceActivity to be non-null and lastData_g to be set; a missing "srcAmt" or
		// "qrcode" is caught and printed, and no page opens.
		sourceActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					String srcAmt = lastData_g.getString("srcAmt");
					String qrcode = response.getString("qrcode");
					
					Intent intent = new Intent(sourceActivity, MycodeActivity.class);
					intent.putExtra("totalSrcAmt", srcAmt);
					intent.putExtra("qrcode", qrcode);
					intent.putExtra("discounted_price", "0");
					sourceActivity.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/// 辅助方法 ///
	/*
	 * 辅助函数，判断线程类型
	 */
	public void isUIThread(String msg) {
		// Compares the main looper's thread with the current one; the result is only logged.
		if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
			Log.i(TAG, "**** 当前线程是UI线程 ****"+msg);
		} else{
			Log.i(TAG, "**** 当前线程不是UI线程 ****"+msg);
		}
	}
}
