/*
 * Supports the self-update flow. CheckUpdateInfo builds a request body holding the app's package
 * name and version code, and ParseUpdateInfo turns the server reply into an UpdateInfo.
 * notifyDownload shows progress while DownloadUpdateAsyncTask fetches update.apk, and
 * notifyInstallApk then points both a notification and the installer at that file. The two fixed
 * notification ids keep the download entry separate from the install entry.
 */
package com.ralririo.coupon.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralririo.coupon.R;
import com.ralririo.coupon.net.NetConfig;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil
{
	/**
	 * Posting again with the same id replaces the earlier notification, so repeated progress calls
	 * overwrite a single entry.
	 */
	private static final int NOTIFY_DOWN_LOAD_ID = 1;
	private static final int NOTIFY_INSTALL_ID = 2;
	
	/**
	 * Returns null when the package lookup or a JSON put fails. The version code is sent as a
	 * string.
	 */
	public static JSONObject CheckUpdateInfo(Context context)
	{
		JSONObject request = new JSONObject();
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		
		try
		{
			request.put("package_name", packageName);
			PackageInfo pinfo = packageManager.getPackageInfo(packageName, 0);
			request.put("version_code", String.valueOf(pinfo.versionCode));
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			request = null;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			request = null;
		}
		return request;
	}
	
	/**
	 * Has three outcomes. It returns null when err_code is not "0" or any needed field is missing
	 * or malformed, including a non-numeric version_code. It returns an UpdateInfo with status
	 * false when updateable is not "true", and a filled UpdateInfo with status true otherwise.
	 */
	public static UpdateInfo ParseUpdateInfo(JSONObject json)
	{
		UpdateInfo info = new UpdateInfo();
		
		try
		{
			JSONObject detail = json.getJSONObject("detail");
			String value;
			String code;
			int versionCode;
			
			code = json.getString("err_code");
			
			if(!code.equals("0"))
			{
				info = null;
			}
			else if(!detail.getString("updateable").equals("true"))
			{
				info.setStatus(false);
			}
			else
			{
				value = detail.getString("version_code");
				versionCode = Integer.valueOf(value);
				info.setVersionCode(versionCode);
				
				value = detail.getString("url");
				info.setApkUrl(value);
				
				value = detail.getString("title");
				info.setUpdateTitle(value);
				
				value = detail.getString("content");
				info.setUpdateContent(value);
				
				info.setStatus(true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			info = null;
		}
		
		return info;
	}
	
	/**
	 * Rebuilds and reposts the same notification id on each call, with the state text followed by
	 * the percentage. At exactly 100 the notification is posted and then cancelled at once, so the
	 * download entry disappears.
	 */
	public static void notifyDownload(Context context, int percentage)
	{
		String downloadTitle = context.getString(R.string.download_title);
		String downloadState = context.getString(R.string.download_state);
		String downloadStatusbar = context.getString(R.string.download_statusbar);
		NotificationManager mNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		  
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		Notification notify = new Notification();
		notify.icon = R.drawable.icon;
		notify.tickerText = downloadStatusbar;
		  
		notify.setLatestEventInfo(context,
				  downloadTitle,
				  downloadState + percentage + "%", 
				  contentIntent);
		
		mNotiManager.notify(NOTIFY_DOWN_LOAD_ID, notify);
		if(percentage==100)
		{
			mNotiManager.cancel(NOTIFY_DOWN_LOAD_ID);
		}
	}
	
	/**
	 * Posts an auto-cancelling notification whose tap opens the package installer for update.apk,
	 * and also starts that installer right away.
	 */
	public static void notifyInstallApk(Context context)
	{
		String notiTitle = context.getString(R.string.download_finish);
		String notiState = context.getString(R.string.download_state);
		
		NotificationManager mNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification noti = new Notification(R.drawable.icon, notiTitle, System.currentTimeMillis());
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try
		{
			intent.setDataAndType(Uri.fromFile(new File(NetConfig.getLocalRoot() + "update.apk")), "application/vnd.android.package-archive");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		// FLAG_UPDATE_CURRENT makes an already existing pending intent take on this intent's data.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		  
		noti.setLatestEventInfo(context,
				  notiTitle,
				  notiState + "100%", 
				  contentIntent);
		mNotiManager.notify(NOTIFY_INSTALL_ID, noti);
		  
		context.startActivity(intent);
	}
}
