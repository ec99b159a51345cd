/*
 * Launches the local invoicing activity for a result and turns its reply into a response string.
 * The constructor fixes the intent action, the config and a default request code built from the
 * package name. The setters change the config or the flags that go into the next request.
 * invokeInvoice packs the encrypted config, the encoded parameters and the flags into the intent.
 * The activity's result must then be passed to onActivityResult, which checks the request code and
 * either extracts the reply or substitutes an error response.
 */
package com.miribex.invoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miribex.bean.ConfigBean;

/**
 * <p>
 * 本地模式客户端调用类，本地调用情况下在调用应用中直接与税控组件交互
 * </p>
 */
public class InvoiceHelper {
	public static final int CONTENT_XML = 1;
	public static final int CONTENT_JSON = 2;
	public static final int DEVICE_SIMKEY = 1;
	public static final int DEVICE_IC = 2;
	private Activity activity;
	private ConfigBean config;
	private String action;
	private int requestCode;
	private boolean dataImmutable = false;
	private String invoiceType = "";
	private boolean changeable = false;

	public InvoiceHelper(Activity activity) {
		this.activity = activity;
		action = ConfigHelper.getInvokeAction(activity);
		config = ConfigHelper.readConfig(activity);
		requestCode = ConfigHelper.hash(activity.getPackageName());
	}

	/**
	 * 设置设备类型 DEVICE_SIMKEY 金税盘 DEVICE_IC IC卡
	 */
	public void setDeviceType(int deviceType) {
		config.setDeviceType(deviceType);
	}

	/**
	 * 设置内容格式类型 CONTENT_JSON JSON CONTENT_XML XML
	 */
	public void setContentType(int contentType) {
		config.setContentType(contentType);
	}

	/**
	 * 设置数据不可更改
	 */
	public void setDataImmutable(boolean dataImmutable) {
		this.dataImmutable = dataImmutable;
	}

	/**
	 * 设置发票类型，"" 为全部 004 专用发票 007 普通发票
	 */
	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	/**
	 * 设置开票时发票数据是否可修改
	 */
	public void setInvoiceDataChangeable(boolean changeable) {
		this.changeable = changeable;
	}

	/**
	 * 调起税控服务开票,业务处理默认requestCode
	 */
	public void invokeInvoice(String invoiceParams) {
		invokeInvoice(invoiceParams, requestCode);
	}

	/**
	 * 调起税控服务开票,业务自定义requestCode
	 */
	public void invokeInvoice(String invoiceParams, int requestCode) {
		// Storing the code here makes later default-code calls and onActivityResult use it, so a
		// custom code replaces the package-name default for good.
		this.requestCode = requestCode;
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putString("appConfig",
				ConfigHelper.encryptConfig(config));
		bundle.putString("invoiceParams",
				ConfigHelper.encodeData(invoiceParams, config, action));
		bundle.putBoolean("dataImmutable",
				dataImmutable);
		bundle.putString("invoiceType", invoiceType);
		bundle.putBoolean("changeable", changeable);
		intent.putExtras(bundle);
		// Launched directly, not through ActivityLauncher, so a failure to start propagates to the
		// caller.
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 获取自定义的开票时调用的requestCode
	 */
	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * 开票界面返回的数据，业务处理方可调用
	 */
	public String onActivityResult(int resultCode, Intent data) {
		return onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 开票界面返回的数据，业务处理方可调用
	 */
	public String onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode) {// 和之前设定的requestCode不相等， 过滤
			return null;
		}

		String result = null;
		// Any non-OK result, or an OK result without an invoiceResult extra, becomes the
		// unknown-error response in the configured content type.
		if (resultCode == Activity.RESULT_OK) {
			result = data.getStringExtra("invoiceResult");
			if (TextUtils.isEmpty(result)) {
				result = ResponseBuilder.unknownErrorResponse(config
						.getContentType());
			}
		} else {
			result = ResponseBuilder.unknownErrorResponse(config
					.getContentType());
		}

		return result;
	}

}
