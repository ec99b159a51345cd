/*
 * Base for background queries that first detect which invoicing app is installed and record it
 * once, in a static field, as an action name that subclasses use to choose a content provider. run
 * lowers the thread to background priority, so subclasses call super.run() first.
 */
package com.miribex.query;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public abstract class BaseInvoiceTask implements Runnable{
	/**
	 * Shared by every task and set at most once. It stays null when neither package is found, so
	 * the package scan repeats for each new task until one is installed.
	 */
	protected static String actionName;

	public BaseInvoiceTask(Context context){
		if(actionName == null){
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> pinfos = pm.getInstalledPackages(0);
			boolean isExistedMPOS = false;
			for(PackageInfo pi : pinfos){
				// System apps are skipped, so only user-installed copies count.
				boolean isSystem = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				if(isSystem){
					continue;
				}
				String packageName = pi.applicationInfo.packageName;
				// com.crv.invoice wins over com.miribex.mobileposinvoice, whatever order the
				// packages are listed in.
				if(packageName.equals("com.crv.invoice")){
					actionName = "com.miribex.invoice.action.POS_INVOKE";
					break;
				}else if(!isExistedMPOS && packageName.equals("com.miribex.mobileposinvoice")){
					isExistedMPOS = true;
				}
			}
			// Only reached when com.crv.invoice was not found; then the mobile POS package
			// decides.
			if(actionName == null && isExistedMPOS){
				actionName = "com.miribex.invoice.action.MOBILE_POS_INVOIVE";
			}
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	}
}
