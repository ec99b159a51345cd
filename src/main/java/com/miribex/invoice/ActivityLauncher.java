/*
 * Starts an activity for a result without letting a launch failure escape, and picks the reply
 * string out of a returned Intent according to the action that started it. Other helpers in this
 * package call the first method when sending a request and the second when reading the reply.
 */
package com.miribex.invoice;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class ActivityLauncher {
	/**
	 * 安全启动activity
	 * 
	 * @param activity 启动开票activity的对象
	 * @param intent 待启动的intent
	 * @param requestCode 业务方定义的requestCode
	 */
	protected static void startActivitySafely(Activity activity, Intent intent, int requestCode) {
		// Any exception, such as no activity handling the intent, is swallowed after a toast, so
		// the caller gets no signal of the failure.
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Toast.makeText(activity, "抱歉，暂未安装相关应用", Toast.LENGTH_SHORT).show();
		}
	}

    protected static String getResultExtra(String action, Intent data) {
		String result = null;
		// Login and password replies use their own extra keys and every other listed action reads
		// "result"; an unlisted action, such as an empty one, falls to default and returns null.
		switch (action) {
		case "com.miribex.invoice.action.fpkj":
			result = data.getStringExtra("result");
			break;
		case "com.miribex.invoice.action.fphc":
            result = data.getStringExtra("result");
			break;
		case "com.miribex.invoice.action.fpcx":
            result = data.getStringExtra("result");
			break;
		case "com.miribex.invoice.action.fpzf":
            result = data.getStringExtra("result");
			break;
		case "com.miribex.invoice.action.login":
			result = data.getStringExtra("LoginResult");
			break;
		case "com.miribex.invoice.action.password":
			result = data.getStringExtra("PasswordResult");
			break;
		case "com.miribex.invoice.action.copyinvoice":
			result = data.getStringExtra("result");
			break;
		case "com.miribex.invoice.action.exit":
		case "com.miribex.invoice.action.receiveinvoice":
		case "com.miribex.invoice.action.NetworkSetting":
		case "com.miribex.invoice.action.StatusCheck":
		case "com.miribex.invoice.action.CompanyInformation":
			result = data.getStringExtra("result");
			break;
		default:
			break;
		}
        return result;
    }
}
