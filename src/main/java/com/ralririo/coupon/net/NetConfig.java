/*
 * Holds the app's shared network settings: on-device paths for the store list index, the cache and
 * the coupon folder, the server API and image base addresses, and the API call names. All values
 * are static, so every caller reads the same copy.
 */
package com.ralririo.coupon.net;

public class NetConfig 
{
	static String storeListIndexPath = "/sdcard/.mscoupon/storelist";
	static String localRootPath = "/sdcard/.mscoupon/cache/";
	static String couponListFolderPath = "/sdcard/.mscoupon/coupon/";
	
	public static String serverRootAddr = "http://api.example/api/api.php";
	public static String serverResourceAddr = "http://api.example/resource/img/";

	public static String apiGetStoreList = "Coupon.StoreList";
	public static String apiGetCouponList = "Coupon.CouponList";
	public static String apiGetCouponDetail = "Coupon.GetCoupon";
	public static String apiCouponOnClick = "Coupon.OnClickCoupon";
	public static String apiReportInfo = "Device.ReportInfo";
	public static String apiCheckUpdate = "Service.GetUpdate";
	public static String apiSendMail = "Service.SendCouponMail";
	public static String apiFeedback = "Service.SendFeedback";
	
	/**
	 * An instance method that replaces the static path seen by all callers. It always returns
	 * true.
	 */
	public boolean setStoreListIndexPath(String path)
	{
		storeListIndexPath = path;
		return true;
	}

	public static String getStoreListIndexPath()
	{
		return storeListIndexPath;
	}
	
	public static String getLocalRoot()
	{
		return localRootPath;
	}

	public static String getCouponListFolderPath()
	{
		return couponListFolderPath;
	}
}
