/*
 * Gathers identifiers and properties of the device, the running app and its network connection
 * into one JSON object, and checks whether a network connection is up. GetDeviceInfo reads each
 * value from a system service or the package manager in turn. A failed package lookup only drops
 * its own keys, while a JSONException discards the whole object and returns null.
 * isNetworkAvailable is a separate check on the active network.
 */
package com.ralririo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {

	/*
	 * 获取设备信息，存放在JSONObject中
	 */
	public static JSONObject GetDeviceInfo(Context context) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("os", "Android");
			obj.put("app", context.getPackageName());
			obj.put("android_id",
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			obj.put("model", android.os.Build.MODEL);
			obj.put("os_version", android.os.Build.VERSION.RELEASE);
			// The context is cast to Activity to reach its window, so it must be one; any other
			// Context throws ClassCastException, which is not caught here.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Resolution is written short side first, so a 1080 by 1920 screen gives 1080x1920 in
			// either orientation.
			obj.put("resolution", String.format("%dx%d", Math.min(dm.widthPixels, dm.heightPixels),
					Math.max(dm.widthPixels, dm.heightPixels)));
			obj.put("dpi", dm.densityDpi);
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// mac is left out when there is no WifiManager or no connection info.
			if (wifiManager != null) {
				// 获得WifiInfo实例
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					obj.put("mac", wifiInfo.getMacAddress());
				}
			}
			TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			obj.put("operator", tManager.getNetworkOperator());
			obj.put("operator_name", tManager.getNetworkOperatorName());
			obj.put("device_id", tManager.getDeviceId());
			ConnectivityManager conManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = conManager.getActiveNetworkInfo();
			// On wifi the network key repeats the operator code; otherwise it takes the active
			// network's extra info in lower case, or the text null when that extra info or the
			// active network is missing.
			if (info != null){
				if (info.getTypeName().toLowerCase().equals("wifi")){
					obj.put("network", tManager.getNetworkOperator());
				}else{
					String extraInfo = info.getExtraInfo();
					obj.put("network", extraInfo != null ? extraInfo.toLowerCase() : "null");
				}
			} else {
				obj.put("network", "null");
			}

			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_CONFIGURATIONS);
				// A failed lookup logs and leaves out version_code and version_name but keeps the
				// other keys.
				obj.put("version_code", pinfo.versionCode);
				obj.put("version_name", pinfo.versionName);
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();
			}
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				Bundle bundle = appInfo.metaData;
				// channel comes from the manifest meta-data APPLICATION_CHANNEL, and is default
				// when that key or the meta-data is absent.
				if (bundle != null && bundle.containsKey("APPLICATION_CHANNEL")) {
					obj.put("channel", bundle.getString("APPLICATION_CHANNEL"));
				} else {
					obj.put("channel", "default");
				}
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
			// Any JSON error discards the partly filled object, so callers get null.
			obj = null;
		}
		return obj;
	}
	
	/**
	 * 检查网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context){
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// Returns false when there is no ConnectivityManager or no active network; otherwise
			// the active network's connected state decides.
			if (cm == null){
				return false;
	        }
			else{
			NetworkInfo netinfo = cm.getActiveNetworkInfo();
			if (netinfo == null){
				return false;
			}
			return netinfo.isConnected();
		}	
	}
}
