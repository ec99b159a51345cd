/*
 * Drives a separate invoicing app through startActivityForResult to issue, reverse, void, query,
 * receive and copy invoices, and to run device login, password change, exit and settings screens.
 * Each call sets the shared static action and builds an intent carrying the encrypted config,
 * Channel and any operation fields. It then stores the request code and launches through
 * ActivityLauncher, which swallows launch failures. onActivityResult later uses the stored action
 * and code to pick the right result extra. Because of this, a reply must be handled before another
 * operation is started.
 */
package com.miribex.invoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miribex.bean.ConfigBean;

/**
 * 移动pos组件开票接口
 *
 */
public class MobileInvoiceHelper {
	private ConfigBean config;
	private Activity activity;
	private int requestCode;
	/**
	 * Static, so every instance shares it: the most recent invoke from any instance decides which
	 * extra onActivityResult reads. It starts empty, which maps to no result and therefore to an
	 * unknown-error response.
	 */
	private static String action = "";
	/**
	 * 开具普通发票（纸质票）
	 */
	public static final String INVOICE_TYPE_COMMON = "007";
	/**
	 * 开具增值税专用发票（纸质票）
	 */
	public static final String INVOICE_TYPE_PROFESSION = "004";
	/**
	 * 开具增值税电子普通发票
	 */
	public static final String INVOICE_TYPE_ELECTRONIC = "026";
	/**
	 * 开具增值税卷式普通发票
	 */
	public static final String INVOICE_TYPE_ROLL = "025";

	public MobileInvoiceHelper(Activity activity) {
		this.activity = activity;
		config = ConfigHelper.readConfig(activity);
		// The default code comes from the package name. Any overload with an explicit code
		// overwrites it, and the short overloads then reuse that newer value.
		requestCode = ConfigHelper.hash(activity.getPackageName());//设定的requestCode

	}

	/**
	 * 设置设备类型
	 */
	public void setDeviceType(int deviceType) {
		config.setDeviceType(deviceType);
	}

	/**
	 * 设置内容格式类型
	 */
	public void setContentType(int mode) {
		config.setContentType(mode);
	}

	/**
	 * 开票服务
	 */
	public void invokeInvoice(String Channel, String fplx) {
		// Passes the current stored code, which may have been set by an earlier custom call rather
		// than being the package-name default.
		invokeInvoice(Channel, fplx, requestCode);
	}

	public void invokeInvoice(String Channel, String fplx, int requestCode) {
		// Set before launching so that onActivityResult reads the "result" extra for this
		// operation.
		action = "com.miribex.invoice.action.fpkj";
		Intent intent = new Intent(action);
		Bundle b = new Bundle();
		b.putString("appConfig", ConfigHelper.encryptConfig(config));
		b.putString("Channel", Channel);
		b.putString("fplx", fplx);
		intent.putExtras(b);
		this.requestCode = requestCode;
		ActivityLauncher.startActivitySafely(activity, intent, requestCode);
	}

	/**
	 * 冲红退货调用该接口
	 */
	public void invokeRedInvoice(String Channel) {
		// Unlike the other short overloads, this calls launchAction directly instead of going
		// through the requestCode overload; the effect is the same.
		action = "com.miribex.invoice.action.fphc";
		launchAction(action, Channel, requestCode);
	}

	public void invokeRedInvoice(String Channel, int requestCode) {
		action = "com.miribex.invoice.action.fphc";
		launchAction(action, Channel, requestCode);
	}

	/**
	 * yfpdm:原发票代码 yfphm:原发票号码 yfplxdm:原发票类型
	 */

	public void invokeRedInvoice(String Channel, String yfpdm, String yfphm,
			String fpqqlsh, String yfplxdm, int requestCode) {
		// This overload adds the original invoice's code, number and type, plus fpqqlsh, to the
		// bundle; the shorter reversal overloads send only the config and Channel.
		action = "com.miribex.invoice.action.fphc";
		Intent intent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putString("appConfig",
				ConfigHelper.encryptConfig(config));
		bundle.putString("Channel", Channel);
		bundle.putString("yfpdm", yfpdm);
		bundle.putString("yfphm", yfphm);
		bundle.putString("yfplxdm", yfplxdm);
		bundle.putString("fpqqlsh", fpqqlsh);
		intent.putExtras(bundle);
		this.requestCode = requestCode;
		ActivityLauncher.startActivitySafely(activity, intent, requestCode);
	}

	/**
	 * 废票调用此接口
	 */
	public void invokeInvalidInvoice(String Channel) {
		action = "com.miribex.invoice.action.fpzf";
		launchAction(action, Channel, requestCode);
	}

	public void invokeInvalidInvoice(String Channel, int requestCode) {
		action = "com.miribex.invoice.action.fpzf";
		launchAction(action, Channel, requestCode);
	}

	/**
	 * 发票查询
	 */
	public void invokeQueryInvoice(String Channel) {
		action = "com.miribex.invoice.action.fpcx";
		launchAction(action, Channel, requestCode);
	}

	public void invokeQueryInvoice(String Channel, int requestCode) {
		action = "com.miribex.invoice.action.fpcx";
		launchAction(action, Channel, requestCode);
	}

	/**
	 * 接收发票
	 */
	public void invokeReceiveInvoice(String Channel) {
		action = "com.miribex.invoice.action.receiveinvoice";
		launchAction(action, Channel, requestCode);
	}

	public void invokeReceiveInvoice(String Channel, int requestCode) {
		action = "com.miribex.invoice.action.receiveinvoice";
		launchAction(action, Channel, requestCode);
	}

	/**
	 * 增值税发票复印
	 */
	public void invokeCopyInvoice(String Channel, String IOTNumber) {
		invokeCopyInvoice(Channel, IOTNumber, requestCode);
	}

	public void invokeCopyInvoice(String Channel, String IOTNumber,
			int requestCode) {
		

		// Copy results are read from "result", the same extra as issuing, keyed by this action.
		action = "com.miribex.invoice.action.copyinvoice";
		Intent intent = new Intent(action);
		Bundle b = new Bundle();
		b.putString("appConfig", ConfigHelper.encryptConfig(config));
		b.putString("Channel", Channel);
		b.putString("IOTNumber", IOTNumber);
		intent.putExtras(b);
		this.requestCode = requestCode;
		ActivityLauncher.startActivitySafely(activity, intent, requestCode);

	}

	/**
	 * 金税一体机登陆
	 * 
	 * @param psd
	 *            密码
	 */
	public void invokeLogin(String Channel, String IOTNumber, String psd) {

		invokeLogin(Channel, IOTNumber, psd, requestCode);
	}

	public void invokeLogin(String Channel, String IOTNumber, String psd,
			int requestCode) {
		// Login replies come back under "LoginResult", so this action must still be current when
		// the result arrives.
		action = "com.miribex.invoice.action.login";
		Intent intent = new Intent(action);
		Bundle b = new Bundle();
		b.putString("appConfig", ConfigHelper.encryptConfig(config));
		b.putString("Channel", Channel);
		b.putString("IOTNumber", IOTNumber);
		b.putString("Password", psd);
		intent.putExtras(b);
		this.requestCode = requestCode;
		ActivityLauncher.startActivitySafely(activity, intent, requestCode);
	}

	/**
	 * 修改金税一体机密码
	 */
	public void invokeModifyPassword(String Channel, String IOTNumber,
			String oldpwd, String newpwd) {
		invokeModifyPassword(Channel, IOTNumber, oldpwd, newpwd, requestCode);
	}

	public void invokeModifyPassword(String Channel, String IOTNumber,
			String oldpwd, String newpwd, int requestCode) {
		// Sets the action that makes onActivityResult read "PasswordResult"; the old and new
		// passwords go in as separate extras.
		action = "com.miribex.invoice.action.password";
		Intent intent = new Intent(action);
		Bundle b = new Bundle();
		b.putString("appConfig", ConfigHelper.encryptConfig(config));
		b.putString("Channel", Channel);
		b.putString("IOTNumber", IOTNumber);
		b.putString("OldPassword", oldpwd);
		b.putString("NewPassword", newpwd);
		intent.putExtras(b);
		this.requestCode = requestCode;
		ActivityLauncher.startActivitySafely(activity, intent, requestCode);
	}

	/**
	 * 设置切换用户调用此接口
	 */
	public void invokeExit(String Channel, String IOTNumber) {
		invokeExit(Channel, IOTNumber, requestCode);
	}

	public void invokeExit(String Channel, String IOTNumber, int requestCode) {

		// Exit uses the generic "result" extra. Like the other full builders, this method repeats
		// launchAction's steps but adds one extra field.
		action = "com.miribex.invoice.action.exit";
		Intent intent = new Intent(action);
		Bundle b = new Bundle();
		b.putString("appConfig", ConfigHelper.encryptConfig(config));
		b.putString("Channel", Channel);
		b.putString("IOTNumber", IOTNumber);
		intent.putExtras(b);
		this.requestCode = requestCode;
		ActivityLauncher.startActivitySafely(activity, intent, requestCode);

	}

	/**
	 * 网络设置
	 */
	public void invokeNetworkSetting(String Channel) {
		invokeNetworkSetting(Channel, requestCode);
	}

	public void invokeNetworkSetting(String Channel, int requestCode) {
		action = "com.miribex.invoice.action.NetworkSetting";
		launchAction(action, Channel, requestCode);
	}

	/**
	 * 设备状态检查
	 */
	public void invokeStatusCheck(String Channel) {
		invokeStatusCheck(Channel, requestCode);
	}

	public void invokeStatusCheck(String Channel, int requestCode) {
		action = "com.miribex.invoice.action.StatusCheck";
		launchAction(action, Channel, requestCode);
	}

	/**
	 * 公司信息设置
	 */
	public void invokeCompanyInformation(String Channel) {
		invokeCompanyInformation(Channel, requestCode);
	}

	public void invokeCompanyInformation(String Channel, int requestCode) {
		action = "com.miribex.invoice.action.CompanyInformation";
		launchAction(action, Channel, requestCode);
	}

	// 一体机Action发起接口
	private void launchAction(String action, String Channel, int requestCode) {
		Intent intent = new Intent(action);
		Bundle b = new Bundle();
		b.putString("appConfig", ConfigHelper.encryptConfig(config));
		b.putString("Channel", Channel);
		intent.putExtras(b);
		// Saved before launch so that a result arriving for this request passes the requestCode
		// filter.
		this.requestCode = requestCode;
		ActivityLauncher.startActivitySafely(activity, intent, requestCode);
	}

	/**
	 * 接收发票等操作返回的结果使用
	 * 
	 * resultCode 结果码，requestCode表示发起此服务的请求码 data 业务方提交的数据体 返回约定接口协议中所规定的返回值
	 * 
	 */
	public String onActivityResult(int resultCode, Intent data) {
		return onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 接收发票等操作返回的结果使用
	 * 
	 * requestCode 业务方发起此服务的请求码 resultCode 结果码 data 业务方为提交的数据体
	 * 返回约定接口协议中所规定的返回值
	 * 
	 */
	public String onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes return null, so the caller can pass every result through
		// and skip the nulls.
		if (requestCode != this.requestCode) {// 和之前设定的requestCode不相等， 过滤
			return null;
		}

		String result = null;
		// A non-OK result and an empty extra both yield the JSON unknown-error response, whatever
		// content type was set on config. For example, if action is still empty, getResultExtra
		// returns null and this response is produced.
		if (resultCode == Activity.RESULT_OK) {
			result = ActivityLauncher.getResultExtra(action, data);
			if (TextUtils.isEmpty(result)) {
				result = ResponseBuilder
						.unknownErrorResponse(InvoiceHelper.CONTENT_JSON);
			}
		} else {
			result = ResponseBuilder
					.unknownErrorResponse(InvoiceHelper.CONTENT_JSON);
		}
		return result;
	}

}
