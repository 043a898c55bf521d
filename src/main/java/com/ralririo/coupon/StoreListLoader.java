/*
 * Builds the store list for the main activity, both from the server and from a JSON index cached
 * on disk; context must be that main activity. Load starts a background request (offset 0, count
 * 15). Without waiting for it, Load parses the cached file, so storeList is filled at once when a
 * cache exists. When the request finishes on the UI thread, a non-empty result replaces storeList,
 * overwrites the cache and goes to main.UpdateView; a null or empty result calls NotifyWhenFailed
 * instead. Each time a list is set, the per-store print flags are copied into CouponApp.
 */
package com.ralririo.coupon;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralririo.coupon.net.NetConfig;
import com.ralririo.coupon.util.CouponObjectParser;
import com.ralririo.net.HttpManager;
import com.ralririo.util.DeviceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StoreListLoader {
	Context context;
	List<Store> storeList;
	String localIndexPath = NetConfig.getStoreListIndexPath();
	boolean updateOnLine;
	
	public StoreListLoader(Context context) {
		this.context = context;
		updateOnLine = false;
	}
	
	public List<Store> GetStoreList() {
		return storeList;
	}

	public boolean Load() {
		return FetchStoreListIndex();
	}

	private boolean FetchStoreListIndex() {
		boolean success = true;
		
		//先请求在线数据，再加载离线数据
		if(!FetchStoreListIndexOnline())
		{
			// With no network, this returns before the cache is read, so no offline list is loaded
			// in that case.
			return false;
		}
		// Runs while the download may still be in flight; Load returns false when no cache file
		// exists yet, even though the request was started.
		if (!FetchStoreListIndexOffline()) {
			return false;
		}
		
		return success;
	}
	
	//在线获取
	public boolean FetchStoreListIndexOnline()
	{
		//获取商户列表
		boolean success = true;
		main m;
		m = (main)context;	
		if(DeviceUtil.isNetworkAvailable(m)){	//如果存在网络连接
			// The request body is a JSON object whose offset and count are strings.
			new DownloadStoreListTask().execute(NetConfig.apiGetStoreList,"{\"offset\":\"0\", \"count\":\"15\"}");
		}
		else{
			success = false;
		}
		return success;
	}
	//在线获取完成
	private void OnlineIndexUpdated(JSONObject jsonobj)
	{
		if (jsonobj == null) {
			main m = (main)context;
			m.NotifyWhenFailed();
		} 
		else {
			storeList = CouponObjectParser.ParseStoreList(jsonobj);
			// Set as soon as a response parses, even if the list then turns out to be empty.
			updateOnLine = true;
			if (storeList != null && storeList.size()>0) { // 成功得到列表
				// 在线更新
				SaveIndex(jsonobj);
				
				SetStorePrintStatus();
				main m = (main)context;
				m.UpdateView(storeList);

			} else { // 列表为空
				main m = (main)context;
				m.NotifyWhenFailed();
			}
		}				
	}
	
	//离线获取商户列表
	public boolean FetchStoreListIndexOffline()
	{
		boolean success = true;
		JSONObject jsonobj =LoadIndex();
		if (jsonobj != null) {
			storeList = CouponObjectParser.ParseStoreList(jsonobj);
			
			SetStorePrintStatus();
		}
		else {
			success = false;
		}
		return success;
	}
	//设置商户打印状态
	private void SetStorePrintStatus()
	{
		// 设置打印状态
		main m;
		m = (main)context;	
		CouponApp cApp = (CouponApp)(m.getApplication());
		Map<String, Boolean> mStorePrint = new HashMap<String, Boolean>();
		// Flags are keyed by getStore(); when two stores share a key, the later one wins.
		for(int i=0;i<storeList.size();i++)
		{
			Store s = storeList.get(i);
			mStorePrint.put(s.getStore(), s.isNeedPrint());
		}
		//将商户打印状态存入全局application变量
		cApp.setmStorePrint(mStorePrint);
	}
	
	// 加载本地的商户列表索引
	private JSONObject LoadIndex() {
		JSONObject jsonRes = null;
		// 是否有存储过商店缓存
		if (null != localIndexPath) {
			File file = null;
			try {
				file = new File(localIndexPath);
				FileInputStream fis = new FileInputStream(file);
				// The buffer is sized by available(). A missing file is skipped without logging,
				// other failures are printed, and each failure leaves the result null.
				byte buf[] = new byte[fis.available()];
				while ((fis.read(buf)) > 0) {}
				fis.close();
				// Bytes are decoded with the platform default charset.
				String jsonStr = new String(buf);
				jsonRes = new JSONObject(jsonStr);
			} catch (FileNotFoundException fnle) {
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return jsonRes;
	}

	private boolean SaveIndex(JSONObject jsonobj) {
		boolean success = true;
		String jsonStr = jsonobj.toString();
		try {
			File file = new File(localIndexPath);
			// Creates the parent folders and truncates any old file; any failure, including a path
			// with no parent, makes this return false.
			file.getParentFile().mkdirs();
			FileWriter fw = new FileWriter(file, false);
			try {
				fw.write(jsonStr);
			} finally {
				fw.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			success = false;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * download store list Task
	 */
	public class DownloadStoreListTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			String rawText = HttpManager.CallAPI(params[0], params[1]);
			JSONObject json = null;
			if (rawText == null){
				json = null;
			}
			else {
				try {
					Log.v("shawn", rawText);
					// Drops any text before the first '{'. A response with no '{' makes substring
					// throw, which ends as a null result.
					String trimRawText = rawText.substring(rawText.indexOf('{'));
					json = new JSONObject(trimRawText);
				} catch (Exception e) {
					e.printStackTrace();
					json = null;
				} 
				
			}
			return json;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			Log.v("StoreListLoader", "onPostExecute");
			// onPostExecute runs on the UI thread, so OnlineIndexUpdated can safely call the
			// activity's view updates.
			OnlineIndexUpdated(result);
		}
		
	}
}
