package com.miribex.invoice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Xml;

import com.miribex.bean.ConfigBean;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.miribex.utils.LogUtils.loge;

/**
 * Provide services to operate configuration and invoice action
 */
public class ConfigHelper
{
	// Custom key for meta-data
	private static String appIdKey = "MIRIBEX_APPID";
	private static String appSecretKey = "MIRIBEX_APPSECRET";
	
	/**
	 * Get invoice action type according to whether the particular package is installed
	 * @param ctx
	 * @return action
	 */
	protected static String getInvokeAction(Context ctx)
	{
		// Falls back to ACTION_MAIN when neither known package is installed as a non-system app.
		String action = Intent.ACTION_MAIN;
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> packInfos = pm.getInstalledPackages(0);
		boolean hasMobileInvoice = false;
		for (PackageInfo info : packInfos)
		{
			// System apps are skipped, so a preinstalled copy of either package never changes the
			// action.
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			{
				String packageName = info.applicationInfo.packageName;
				// com.crv.invoice wins over the mobile package: returning here ends the scan even
				// if the mobile package was already seen.
				if (packageName.equals("com.crv.invoice"))
				{
					return "com.miribex.invoice.action.POS_INVOKE";
				} else if (!hasMobileInvoice && packageName.equals("com.miribex.mobileposinvoice"))
				{
					hasMobileInvoice = true;
				}
			}
		}
		// This string must match the one encodeData compares against, spelling "INVOIVE" included.
		action = hasMobileInvoice ? "com.miribex.invoice.action.MOBILE_POS_INVOIVE" : action;
		return action;
	}

	/**
	 * Read configuration information from meta-data in the application's manifest file
	 * @param ctx
	 * @return config
	 */
	protected static ConfigBean readConfig(Context ctx)
	{
		// This bean is always returned, possibly with unset fields, because every failure below is
		// only logged.
		ConfigBean config = new ConfigBean();
		if (ctx == null)
		{
			loge("Context can't be null");
		}
		try
		{
			String packageName = ctx.getPackageName();
			PackageManager pm = ctx.getPackageManager();
			// Without GET_META_DATA, metaData is not filled in. A manifest with no meta-data at
			// all ends in the generic catch below.
			ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			String appKey = ai.metaData.getString(appIdKey);
			if (TextUtils.isEmpty(appKey))
			{
				loge("AppId can't be null");
			} else
			{
				config.setAppKey(appKey);
			}
			// padSecret returns "" for a null or empty value, so the empty check below still
			// catches a missing key.
			String appSecret = padSecret(ai.metaData.getString(appSecretKey));
			if (TextUtils.isEmpty(appSecret))
			{
				loge("AppSecret can't be null");
			} else
			{
				config.setAppSecret(appSecret);
			}
			config.setName(ctx.getPackageName());
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			loge("Can't find package " + e.getMessage());
		} catch (Exception e)
		{
			e.printStackTrace();
			loge("没有配置meta-data信息");
		}
		return config;
	}

	/**
	 * Convert configuration information to json string and encrypt it with the app secret
	 * @param config
	 * @return encrypted string
	 */
	protected static String encryptConfig(ConfigBean config)
	{
		String json = "";
		try
		{
			json = ResponseBuilder.toJson(config);
			json = CryptoHelper.aesEncryptEncoded(json, config.getAppSecret());
		} catch (Exception e)
		{
			loge("Error secret or " + "Don't support AES algorithm");
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Prepare invoice data according to action type,
	 * encrypting it with the app secret for the POS action
	 * @param data
	 * @param config
	 * @param action
	 * @return prepared data, or an empty string on failure
	 */
	protected static String encodeData(String data, ConfigBean config, String action)
	{
		String encoded = "";
		if (TextUtils.isEmpty(data))
		{
			loge("开票参数不能为空");
			return encoded;
		}
		// Content type 1 is checked for well-formed XML before anything else is done with it.
		if (config.getContentType() == InvoiceHelper.CONTENT_XML)
		{
			if (!isValidXml(data))
			{
				loge("非法的XML格式");
				return encoded;
			}
		}
		// Only the POS action encrypts. The mobile action passes data through unchanged, and any
		// other action, ACTION_MAIN included, yields "".
		if (action.equals("com.miribex.invoice.action.POS_INVOKE"))
		{
			try
			{
				encoded = CryptoHelper.aesEncryptEncoded(data, config.getAppSecret());
			} catch (Exception e)
			{
				loge("Error secret or " + "Don't support AES algorithm");
				e.printStackTrace();
			}
		} else if (action.equals("com.miribex.invoice.action.MOBILE_POS_INVOIVE"))
		{
			encoded = data;
		}
		return encoded;
	}
	
	// Pads the secret with '0' or cuts it to exactly 32 characters
	private static String padSecret(String appSecret)
	{
		if (TextUtils.isEmpty(appSecret))
		{
			return "";
		}
		String resultSecret = appSecret;
		if (appSecret.length() < 32)
		{
			StringBuilder sb = new StringBuilder(appSecret);
			for (int i = appSecret.length(); i < 32; i ++)
			{
				// append(0) adds the character '0', so "abc" becomes "abc" followed by 29 '0'
				// characters, 32 in total.
				sb.append(0);
			}
			resultSecret = sb.toString();
		} else if (appSecret.length() > 32)
		{
			// Longer secrets keep only their first 32 characters.
			resultSecret = resultSecret.substring(0, 32);
		}
		return resultSecret;
	}
	
	/**
	 * Reads the whole document and fails only on a parse or read error, so this checks
	 * well-formedness and nothing about structure.
	 */
	protected static boolean isValidXml(String data)
	{
		try
		{
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(new StringReader(data));
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e)
		{
			return false;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	// String hash masked with 65534
	protected static int hash(String s)
	{
		// (1<<16)-2 = 65534 clears bit 0, so every result is even and lies in 0..65534.
		int MAXQ = (1<<16)-2;
		return hashWithMask(s, MAXQ);
	}
	private static int hashWithMask(String s, int mask)
	{
		int result = 0;
		if (TextUtils.isEmpty(s))
		{
			// Null and empty input share this fixed result, and the loop below never runs for
			// them.
			return 65404;
		}
		if (s != null)
		{
			for (int i = 0; i < s.length(); i++)
			{
				// int overflow wraps silently, and only the masked low bits survive. Example: "a"
				// gives 97, which the mask turns into 96.
				result = result * 131 + s.charAt(i);
			}
		}
		return result & mask;
	}
	
}
