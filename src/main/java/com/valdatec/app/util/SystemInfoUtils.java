/*
 * Collects device build fields and the app's own version code and name, and genInfo joins them
 * into a labelled text report. The build getters read static Build fields and need no context. The
 * two version getters ask PackageManager about the app's own package and fall back to defaults on
 * NameNotFoundException.
 */
package com.valdatec.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 用于收集设备信息及应用版本信息
 * 
 * @description 使用者必须保证方法调用时的传入参数都不为null,否则可能导致程序崩溃(不会对传入参数进行非空校验)
 */
public final class SystemInfoUtils {
	/**
	 * 不允许产生该类的对象
	 */
	private SystemInfoUtils() {
	}

	public static String genInfo(Context context) {
		// Each field becomes one label-and-value line ending in CRLF, and the report ends with an
		// extra blank line, so reports appended one after another stay separated.
		StringBuffer sbInfo = new StringBuffer();
		sbInfo.append("【品牌信息】：" + getBrandName());
		sbInfo.append("\r\n");
		sbInfo.append("【产品信息】：" + getProductName());
		sbInfo.append("\r\n");
		sbInfo.append("【设备信息】：" + getModelName());
		sbInfo.append("\r\n");
		sbInfo.append("【制造商信息】：" + getManufacturerName());
		sbInfo.append("\r\n");
		sbInfo.append("【操作系统版本号】：" + getOSVersionCode());
		sbInfo.append("\r\n");
		sbInfo.append("【操作系统版本名】：" + getOSVersionName());
		sbInfo.append("\r\n");
		sbInfo.append("【操作系统版本显示名】：" + getOSVersionDisplayName());
		sbInfo.append("\r\n");
		sbInfo.append("【App版本号】：" + getAppVersionCode(context));
		sbInfo.append("\r\n");
		sbInfo.append("【App版本名】：" + getAppVersionName(context));
		sbInfo.append("\r\n");
		sbInfo.append("【主机地址】：" + getHost());
		sbInfo.append("\r\n");
		sbInfo.append("\r\n");
		return sbInfo.toString();
	}

	/**
	 * 获取当前应用程序的版本号
	 * 
	 * @param context
	 * @return 当前应用的版本号，当出现异常时将返回0
	 */
	public static int getAppVersionCode(Context context) {
		int iAppVersionCode = 0;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			// Falls back to 0 only when the package lookup throws NameNotFoundException, since no
			// other exception is caught.
			iAppVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(context, "未找到包名为\"" + context.getPackageName() + "\"对应的包信息", e);
		}
		return iAppVersionCode;
	}

	/**
	 * 获取当前应用程序的版本名
	 * 
	 * @param context
	 * @return 当前应用的版本名，当出现异常时将返回“未知的版本名”
	 */
	public static String getAppVersionName(Context context) {
		String strAppVersionName = "未知的版本名";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			// versionName is taken as it is, so a package that declares no version name returns
			// null rather than the default text.
			strAppVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(context, "未找到包名为\"" + context.getPackageName() + "\"对应的包信息", e);
		}
		return strAppVersionName;
	}

	public static String getManufacturerName() {
		return Build.MANUFACTURER;
	}

	public static String getModelName() {
		return Build.MODEL;
	}

	public static String getProductName() {
		return Build.PRODUCT;
	}

	public static String getBrandName() {
		return Build.BRAND;
	}

	/**
	 * Returns the numeric API level, unlike getOSVersionName, which returns the release string.
	 */
	public static int getOSVersionCode() {
		return Build.VERSION.SDK_INT;
	}

	public static String getOSVersionName() {
		return Build.VERSION.RELEASE;
	}

	public static String getOSVersionDisplayName() {
		return Build.DISPLAY;
	}

	public static String getHost() {
		return Build.HOST;
	}
}
