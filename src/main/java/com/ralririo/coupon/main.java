/*
 * Main screen that shows stores in a grid and opens CouponListActivity for the tapped cell. On
 * create it loads a store list offline, then asks StoreListLoader to fetch one online. UpdateView
 * takes a fresh list, swaps it into the grid and, when the network is up, reports device info and
 * checks for an update in the background. Each dialog sets public flags on this activity before it
 * closes, and the matching dismiss listener in onCreateDialog reads them to pick the next step:
 * download, open settings, retry, show feedback or send feedback.
 */
package com.ralririo.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.ralririo.coupon.db.CouponDBAdapter;
import com.ralririo.coupon.net.NetConfig;
import com.ralririo.coupon.update.DownloadUpdateAsyncTask;
import com.ralririo.coupon.update.UpdateInfo;
import com.ralririo.coupon.update.UpdateUtil;
import com.ralririo.coupon.util.CouponObjectParser;
import com.ralririo.net.HttpManager;
import com.ralririo.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class main extends Activity 
{ 
	protected static final int STORELISTARRIVED = 0x101;
	StoreListLoader loader;
	/**
	 * The click handler indexes this list by grid position, so it is always replaced together with
	 * the grid's adapter.
	 */
	List<Store> storeList;
	GridView gridView;
	private CouponDBAdapter dbAdapter;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int UPDATE_DIALOG = 1;
	private final int NETWORK_DIALOG = 2;
	private final int ABOUT_DIALOG = 3;
	private final int FEEDBACK_DIALOG = 4;
	
	/**
	 * The dialogs write these flags and the dismiss listeners read them; networkSet, networkRetry,
	 * feedbackDlg and feedback are reset once acted on.
	 */
	public boolean update = false;
	public boolean networkSet = false;
	public boolean networkRetry = false;
	public boolean feedbackDlg = false;	
	public boolean feedback = false;
	/**
	 * Copied into the feedback request body when the feedback dialog closes with feedback set.
	 */
	public String feedbackContent;
	public String feedbackEmail;
	
	/**
	 * Stays null until an update check returns; UpdateDialog shows its text and the download uses
	 * its apk url.
	 */
	UpdateInfo updateInfo = null;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {   	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        dbAdapter = CouponDBAdapter.get(getBaseContext());
	
        gridView = (GridView)findViewById(R.id.grid);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				String store = storeList.get(position).getStore();
				String name = storeList.get(position).GetText();
				Intent intent = new Intent(main.this, CouponListActivity.class);
				intent.putExtra("store", store);
				// Turns the index into a row-column label for a three-column grid; for example,
				// position 4 gives 4/3+1=2 and 4%3+1=2, so "2-2".
				intent.putExtra("position", String.format("%d-%d",position/3+1,position%3+1));
				intent.putExtra("name", name);
				startActivity(intent);
			}
        	
        });
            
        Button btnAbout = (Button) findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				showDialog(ABOUT_DIALOG);				
			}
		});
        
        loader = new StoreListLoader(this);
     
        storeList = new ArrayList<Store>(0);
        
        // Offline runs first so a cached list can fill the grid before any online result.
        boolean offlineFlag = LoadStoreListOffline();        
        boolean onlineFlag = LoadStoreListOnline();
        
        // The loading view stays visible only when the online fetch succeeds and nothing came
        // offline; otherwise it is hidden, with a toast if only the cache worked and the network
        // dialog if neither did.
        if (onlineFlag) {
        	if (offlineFlag) {
        		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
        	}
        } else {
        	if (offlineFlag) {
        		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
           		Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
        	} else {
        		findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
    	   		showDialog(NETWORK_DIALOG);
        	}
        }
        
        // The null check covers the loader handing back a null list.
        if (storeList != null && storeList.size() > 0) {
        	StoreAdapter adapter = new StoreAdapter(gridView, storeList);
        	gridView.setAdapter(adapter);
        }
    }
    
    /**
     * Only reports the loader's result and leaves storeList untouched.
     */
    private boolean LoadStoreListOnline() {
    	return loader.FetchStoreListIndexOnline();
    }
    
    private boolean LoadStoreListOffline() {
    	boolean result = false;
    	
    	// On failure storeList keeps its current value, the empty list set in onCreate.
    	if (loader.FetchStoreListIndexOffline()) {
    		storeList = loader.GetStoreList();
    		
    		result = true;
    	}
    	    	
		return result;
    }
    
    /**
     * jo is null when the request or parsing failed; the thank-you toast shows only when the
     * parser accepts the reply, and the method always returns true.
     */
    private boolean onFeedbackReport(JSONObject jo) {
    	if (CouponObjectParser.ParseFeedbackReport(jo)) {
    		Toast.makeText(this, "感谢您提交反馈！", Toast.LENGTH_SHORT).show();
    	}   	
    	
    	return true;
    }
    
    public void UpdateView(List<Store> list) {
    	
    	// Ignores a null list, and any call made before the grid exists.
    	if (gridView == null || list == null) {
    		return;
    	}
    	
    	storeList = list;
        StoreAdapter adapter = new StoreAdapter(gridView, list);
    	gridView.setAdapter(adapter);
    	findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
    	
   	    // Both background requests go out only while the network is available; the info report's
   	    // reply is ignored.
   	    if (DeviceUtil.isNetworkAvailable(this)) {
	    	JSONObject object = DeviceUtil.GetDeviceInfo(this);
	    	new ReportInfoAsyncTask().execute(NetConfig.apiReportInfo, object.toString());
	    	
	    	JSONObject updateObj = UpdateUtil.CheckUpdateInfo(this);
	    	new CheckUpdateAsyncTask().execute(NetConfig.apiCheckUpdate, updateObj.toString());
	    	
    	} else {
    		Toast.makeText(this, "网络连接异常，请检查网络", Toast.LENGTH_SHORT).show();
    	}
    }
    
    public void NotifyWhenFailed() {
    
   		Toast.makeText(this, "商家列表载入失败，请检查网络", Toast.LENGTH_LONG).show();
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
    	
    	// Consumes the back press and asks through ExitAppDialog instead of closing the activity
    	// directly.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    		new ExitAppDialog(this).show();
    		result = true;
    	} else {
    		result = super.onKeyDown(keyCode, event);
    	}
    	return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	switch (requestCode) {
    		// Request code 0 is the one used to open wireless settings, so returning from there
    		// retries the online load whatever the result code.
    		case 0:{
    			LoadStoreListOnline();
    			break;
    		}
    		default: 
    			break;
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Managed dialogs are created once per id and reused, so each listener is attached only
    	// once.
    	Dialog dlg = null;
    	switch(id) {
    		case UPDATE_DIALOG: {
    			dlg = new UpdateDialog(this);
    			DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
    				@Override
    				public void onDismiss(DialogInterface dlg) {
    					// The flag comes from UpdateDialog; the download is fed updateInfo's apk
    					// url.
    					if (update) {

    						DownloadUpdateAsyncTask downloadTask =
    							new DownloadUpdateAsyncTask(getBaseContext());
    						downloadTask.execute(updateInfo.getApkUrl());
    					}
    				}; 
    			};
    			dlg.setOnDismissListener(listener);
    			break;
    		}
    		case NETWORK_DIALOG: {
    			dlg = new NetworkAlertDialog(this);
    			DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
    				@Override
    				public void onDismiss(DialogInterface dialog) {
    				
    					// networkSet is checked first, so if both flags are set, settings opens
    					// and networkRetry stays true.
    					if (networkSet) {
    						networkSet = false;
    					
    						startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
    					} else if (networkRetry) {
    						networkRetry = false;
    						LoadStoreListOnline();
    					} 
    				}}; 
    			dlg.setOnDismissListener(listener);
    			break;
    		}
    		case ABOUT_DIALOG: {
    			dlg = new AboutDialog(this);
    			DialogInterface.OnDismissListener listener =
    				new DialogInterface.OnDismissListener() {
    					@Override
    					public void onDismiss(DialogInterface dialog) {
    						
    						// The feedback dialog is opened from here so it appears only after the
    						// about dialog has closed.
    						if (feedbackDlg) {
    							showDialog(FEEDBACK_DIALOG);
    							feedbackDlg = false;
    						}
    					}
    				};
    			dlg.setOnDismissListener(listener);
    			break;
    		}
    		case FEEDBACK_DIALOG: {
    			dlg = new FeedbackDialog(this);
    			DialogInterface.OnDismissListener listener =
    				new DialogInterface.OnDismissListener() {
    					@Override
    					public void onDismiss(DialogInterface dialog) {
    						if (feedback) {
    							String pkgName = getPackageName();
    							String deviceInfo = DeviceUtil.GetDeviceInfo(main.this).toString();
    							try {
    								// A JSONException skips the request, but feedback is still
    								// cleared below.
    								JSONObject packageObject = new JSONObject();
    								packageObject.put("package_name", pkgName);
    								packageObject.put("feedback", feedbackContent);
    								packageObject.put("email", feedbackEmail);
    								packageObject.put("deviceutil", deviceInfo);
    								new ReportFeedbackAsyncTask().execute(NetConfig.apiFeedback, packageObject.toString());
    							} catch (JSONException e){  
    					            e.printStackTrace();  
    					        } 
    							feedback = false;
    						}
    					}
    				};
    			dlg.setOnDismissListener(listener);
    			break;
    		}
    		default: 
    			break;
    	}
    	return dlg;
    }

    /**
     * params[0] is the API url and params[1] the JSON body.
     */
    public class CheckUpdateAsyncTask extends AsyncTask<String, Integer, JSONObject> {
    	
    	@Override
		protected JSONObject doInBackground(String... params) {

    		String result = HttpManager.CallAPI(params[0], params[1]);
    		if (result == null) {
    			return null;
    		}
    		
    		JSONObject object = null;
    		
    		try {
	  	        // Drops anything before the first brace, so "ab{...}" becomes "{...}"; with no
	  	        // brace indexOf gives -1, substring throws and the catch yields null.
	  	        String trimedStr = result.substring(result.indexOf('{'));
	    			
	  	        object = new JSONObject(trimedStr);
	    			
	  	    } catch (Exception e) {
	  	    	e.printStackTrace();
	  	    	object = null;
	  	    }
    		
    		return object;
        }
        
		@Override
		protected void onProgressUpdate(Integer... progress) {
        
		}
        
		@Override
		protected void onPostExecute(JSONObject jo) {
			// When no update is on offer, the dialog is not shown.
			updateInfo = UpdateUtil.ParseUpdateInfo(jo);			
			
			if (updateInfo != null && updateInfo.getStatus()) {
				showDialog(UPDATE_DIALOG);
			}
		}

    }
    
    /**
     * Sends feedback and parses the reply the same way as the update check, then hands the result,
     * possibly null, to onFeedbackReport.
     */
    public class ReportFeedbackAsyncTask extends AsyncTask<String, Integer, JSONObject> {
    	
    	@Override
		protected JSONObject doInBackground(String... params) {

    		String result = HttpManager.CallAPI(params[0], params[1]);
    		if (result == null) {
    			return null;
    		}
    		
    		JSONObject object = null;
    		
    		try {
    			
	  	        String trimedStr = result.substring(result.indexOf('{'));
	    			
	  	        object = new JSONObject(trimedStr);
	    			
	  	    } catch (Exception e) {
	  	    	e.printStackTrace();
	  	    	object = null;
	  	    }
    		
    		return object;
        }
        
		@Override
		protected void onProgressUpdate(Integer... progress) {
        
		}
        
		@Override
		protected void onPostExecute(JSONObject jo) {
			onFeedbackReport(jo);
		}

    }

    public class ReportInfoAsyncTask extends AsyncTask<String, Integer, Integer> {
    	
    	@Override
		protected Integer doInBackground(String... params) {
    		// The response is discarded; the task only fires the device-info report.
    		HttpManager.CallAPI(params[0], params[1]);
    		return 0;
        }
        
		@Override
		protected void onProgressUpdate(Integer... progress) {
        
		}
        
		@Override
		protected void onPostExecute(Integer i) {
		}

    }

}
