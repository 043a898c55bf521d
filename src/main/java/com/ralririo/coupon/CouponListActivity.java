/*
 * Lists the coupons of one store, given by the intent extras, in pages of listLoadCount. onCreate
 * shows a cached index first, if there is one, and queues an online fetch of the first page. The
 * loader later answers through UpdateView or NotifyWhenFailed. Scrolling to the footer asks for
 * the next page, and continueLoadingFlag allows one page request at a time until one of those two
 * callbacks sets it again. A tap stores the row position in the static couponIndex before starting
 * CouponDetailActivity.
 */
package com.ralririo.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CouponListActivity extends Activity{
	CouponListLoader	loader;
	String store;
	String position;
	ImageView ivPrint;
	/**
	 * Static, so it outlives this activity instance. It is replaced in onCreate, by the cached
	 * index and by the first online page.
	 */
	public static List<Coupon> couponList;
	ListView listView;
	CouponAdapter adapter;
	public static int couponIndex = 0;
	/**
	 * The page size. A list size that is a multiple of it is taken to mean more pages may follow.
	 */
	public static int listLoadCount = 15;
	boolean offlineFlag;
	boolean onlineFlag;
	/**
	 * False while a page request is pending. While false, the scroll listener asks for nothing.
	 */
	boolean continueLoadingFlag;
	private View footerView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		continueLoadingFlag = true;
		store = getIntent().getStringExtra("store");
		position = getIntent().getStringExtra("position");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_list);

		listView = (ListView)findViewById(R.id.list);

		ivPrint = (ImageView)findViewById(R.id.coupon_list_print);
		setPrintStatus(store);
		
		String name = getIntent().getStringExtra("name");
		TextView tvTitle = (TextView)findViewById(R.id.coupon_list_title);
		tvTitle.setText(name);
		loader = new CouponListLoader(this, store, position);


		// Starts empty so that the scroll listener and the size checks have a list even when there
		// is no cache.
		couponList = new ArrayList<Coupon>(0);
		// do off line first then do online
		offlineFlag = LoadCouponListOffline();
		// The call returns true as soon as the request is queued, so onlineFlag only says the
		// network was available. The data arrives later in UpdateView.
		onlineFlag = LoadCouponListOnline(0, listLoadCount);

		// When no request was queued, nothing else will hide the loading panel, so it is hidden
		// here.
		if (!onlineFlag) {
			if (offlineFlag) {
				findViewById(R.id.linearLayoutLoading1).setVisibility(View.GONE);
			} else {
				findViewById(R.id.linearLayoutLoading1).setVisibility(View.GONE);
				Toast.makeText(this,
						"无数据",
						Toast.LENGTH_SHORT).show();
			}
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Inflated once. The same footer is added and removed as paging goes on.
		footerView = inflater.inflate(R.layout.list_footer, null, false);
		footerView.setClickable(false);
		// Only cached data builds an adapter here. Online results build one in UpdateView.
		if (couponList != null && couponList.size() > 0) {
			adapter = new CouponAdapter(listView, couponList);
			// A full cached page may have more after it, so the footer is added but kept hidden
			// until paging starts.
			if (couponList.size() == listLoadCount) {
				listView.addFooterView(footerView);
				LinearLayout ll = (LinearLayout)footerView.findViewById(R.id.footer_layout);
				ll.setVisibility(View.INVISIBLE);
			}
			listView.setAdapter(adapter);
			
		} 
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int mLastItem;
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        	// One past the last visible row, counting the footer. For example, 15 coupons plus
	        	// the footer, all visible from row 0, give 16, and 16-1 equals the list size of
	        	// 15, which triggers loading.
	        	mLastItem = visibleItemCount + firstVisibleItem;
				Log.v("shawn", String.valueOf(mLastItem) + " " + String.valueOf(couponList.size())
							   + " " + String.valueOf(continueLoadingFlag));
					if(mLastItem-1 == couponList.size() && continueLoadingFlag ){
						continueLoadingFlag = false;
						int index = couponList.size() - 1;
						// A size that is not a multiple of the page size means the last page was
						// short. For example, 28 items removes the footer, while 30 requests from
						// offset 30, the first coupon not yet listed.
						if ((index + 1) % listLoadCount != 0) {
							listView.removeFooterView(footerView);
						} else {
							LoadCouponListOnline(index + 1, listLoadCount);
							LinearLayout ll = (LinearLayout)footerView.findViewById(R.id.footer_layout);
							ll.setVisibility(View.VISIBLE);
						}
					}

	        }
	    });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Footer rows report id -1 through the ListView's header and footer wrapper, so
				// taps on the footer are ignored.
				if (id == -1) {
					return;
				}
				if (offlineFlag || onlineFlag) {
					couponIndex = position;
					Intent intent = new Intent(CouponListActivity.this, CouponDetailActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(CouponListActivity.this,
							"网络连接异常，请检查网络",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	public void cancelListActivity(View v) {
		finish();
	}
	/**
	 * Only queues the request. The result comes back through UpdateView or NotifyWhenFailed.
	 */
	private boolean LoadCouponListOnline(int offset, int count) {
		return loader.FetchCouponListIndexOnline(offset, count);
	}
	private boolean LoadCouponListOffline() {
		if (loader.FetchCouponListIndexOffline()) {
			// Replaces couponList with the list parsed from the cached file.
			couponList = loader.GetCouponList();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Chooses the print icon from the app-wide print status of this store.
	 */
	private void setPrintStatus(String storeName){
		boolean status;
		CouponApp cApp;
		cApp = (CouponApp)getApplication();
		status = cApp.checkStorePrintStatus(storeName);
		if(status){
			ivPrint.setImageResource(R.drawable.dayin1_2);
		}
		else{
			ivPrint.setImageResource(R.drawable.dayin1_1);
		}
	}
	
	/**
	 * An empty page stops paging and removes the footer. An added page is appended, after which
	 * paging may continue. Any other page replaces the list and builds a new adapter for it.
	 */
	public void UpdateView(List<Coupon> coupons, boolean bAdd) {
		if (listView != null) {
			if (coupons.size() == 0) {
				continueLoadingFlag = false;
				findViewById(R.id.linearLayoutLoading1).setVisibility(View.GONE);
				listView.removeFooterView(footerView);
			} else if (bAdd) {
				// The adapter holds this same couponList object, so the size the scroll listener
				// checks grows along with it.
				adapter.AddCouponList(coupons);
				continueLoadingFlag = true;
			} else {
				// The first online page replaces whatever the cache showed.
				couponList = coupons;
				adapter = new CouponAdapter(listView, coupons);
				// A full first page without a cached one before it gets the footer here.
				if (coupons.size() == listLoadCount && listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView);
					footerView.findViewById(R.id.footer_layout).setVisibility(View.INVISIBLE);
				}
				listView.setAdapter(adapter);
				findViewById(R.id.linearLayoutLoading1).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ends the loading shown for the failed request, so that the next scroll to the footer asks
	 * again.
	 */
	public void NotifyWhenFailed() {
		findViewById(R.id.linearLayoutLoading1).setVisibility(View.GONE);
		footerView.findViewById(R.id.footer_layout).setVisibility(View.INVISIBLE);
		continueLoadingFlag = true;
		Toast.makeText(CouponListActivity.this,
				"优惠券列表载入失败，请检查网络",
				Toast.LENGTH_LONG).show();
	}

}
