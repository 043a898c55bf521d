/*
 * Fetches a store's coupon index either from a JSON file named after the store, in NetConfig's
 * folder, or from the API through an AsyncTask. In both cases CouponObjectParser turns the JSON
 * into Coupon objects. context is cast to CouponListActivity, which receives the results through
 * UpdateView and failures through NotifyWhenFailed. appendMode is false only until the first
 * response is handled, so the first online page replaces the view and the cache file, and later
 * pages are appended to both.
 */
package com.ralririo.coupon;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.ralririo.coupon.net.NetConfig;
import com.ralririo.coupon.util.CouponObjectParser;
import com.ralririo.net.HttpManager;
import com.ralririo.util.DeviceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponListLoader {
	Context context;
	List<Coupon> couponList;
	String store;
	String position;
	String localFolderPath;
	boolean updateOnLine;
	/**
	 * Set to true after the first handled response, so every later response is treated as an added
	 * page.
	 */
	boolean appendMode;

	public CouponListLoader(Context context, String store, String position) {

		this.localFolderPath = NetConfig.getCouponListFolderPath();
		this.context = context;
		updateOnLine = false;
		this.store = store;
		this.position = position;
		appendMode = false;
	}

	public List<Coupon> GetCouponList() {
		return couponList;
	}

	public boolean Load(int idx, int count) {
		return FetchCouponListIndex(idx, count);
	}

	/**
	 * The online call only queues a request, so the offline read that follows sees the file as it
	 * was before the new response.
	 */
	private boolean FetchCouponListIndex(int offset, int count) {
		if (!FetchCouponListIndexOnline(offset, count)) {
			return false;
		} else {
			return FetchCouponListIndexOffline();
		}
	}

	public boolean FetchCouponListIndexOnline(int offset, int count) {
		// Requires context to be a CouponListActivity. Any other Context makes this cast throw.
		CouponListActivity m = (CouponListActivity) context;
		if (DeviceUtil.isNetworkAvailable(m)) {
			JSONObject parms = new JSONObject();
			try {
				parms.put("store", this.store);
				parms.put("city", "");
				parms.put("offset", offset);
				parms.put("count", count);
				parms.put("position", this.position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The URL comes first and the JSON body second, matching parms[0] and parms[1] in
			// doInBackground.
			new DownloadCouponListTask().execute(NetConfig.apiGetCouponList, parms.toString());
			
			return true;
		} else {
			Toast.makeText(m, "网络连接暂不可用", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Runs on the main thread from onPostExecute. A null value means there was no response, or the
	 * response did not parse as JSON.
	 */
	private void OnlineIndexUpdated(JSONObject coupons) {
		if (coupons == null) {
			CouponListActivity l = (CouponListActivity) context;
			l.NotifyWhenFailed();
			return;
		}
		couponList = CouponObjectParser.ParseCouponList(coupons);
		// A null parse result leaves the view unchanged and sends no failure notice.
		if (couponList != null) {
			if (couponList.size() > 0) {
				// Only non-empty pages are saved. Empty ones still reach UpdateView, which stops
				// paging.
				SaveIndex(coupons, appendMode);
			}
			else {
				Toast.makeText(context, "暂无优惠券信息", Toast.LENGTH_SHORT).show();
			}
			updateOnLine = true;
			CouponListActivity l = (CouponListActivity) context;
			l.UpdateView(couponList, appendMode);
			appendMode = true;
		}
	}
	
	/**
	 * Overwrites couponList with the cached list. It gives false when there is no readable file.
	 */
	public boolean FetchCouponListIndexOffline() {
		JSONObject couponListJson = LoadIndex();
		if (couponListJson == null) {
			return false;
		} else {
			couponList = CouponObjectParser.ParseCouponList(couponListJson);
			return true;
		}
	}

	private JSONObject LoadIndex() {
		if (localFolderPath == null){
			return null;
		}

		try {
			// The file name is the store string appended directly to the folder path.
			File file = new File(localFolderPath + store);
			if (!file.exists()) {
				return null;
			}
			FileInputStream stream = new FileInputStream(file);
			// Reads the file into one buffer sized by available(); an empty file reads nothing.
			byte[] b = new byte[stream.available()];
			while (stream.read(b) > 0);
			stream.close();
			String jsontext = new String(b);
			return new JSONObject(jsontext);

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean SaveIndex(JSONObject jsonObject, boolean append) {
		String content = jsonObject.toString();
		try {
			File file = new File(localFolderPath + store);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			FileWriter fw;
			// In append mode the new JSON text is added at the end of the file. Otherwise the file
			// is overwritten.
			if (append) {
				fw = new FileWriter(file, true);
			} else {
				fw = new FileWriter(file);
			}
			try {
				fw.write(content);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public class DownloadCouponListTask extends AsyncTask<String, Integer, JSONObject> {

		protected JSONObject doInBackground(String... parms) {

			String couponListStr = HttpManager.CallAPI(parms[0], parms[1]);
			JSONObject jsObj = null;
			// A null from CallAPI means no response text, and it is passed on as null.
			if (couponListStr == null) {
				return null;
			} else {
				try {
					Log.v("shawn", couponListStr);
					// Drops any text before the first brace. When no brace exists, indexOf gives
					// -1 and max makes it 0, so the whole string is parsed. For example, "ab{...}"
					// is parsed from index 2.
					couponListStr = couponListStr.substring(Math.max(0, couponListStr.indexOf('{')));
					jsObj = new JSONObject(couponListStr);
					return jsObj;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		/**
		 * Runs on the UI thread, so OnlineIndexUpdated may touch the activity's views.
		 */
		protected void onPostExecute(JSONObject result) {
			OnlineIndexUpdated(result);
		}
	}
}
