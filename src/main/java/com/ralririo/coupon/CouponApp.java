/*
 * Holds app-wide state that activities reach through getApplication(): a map from store name to
 * print flag, and a current bitmap.
 */
package com.ralririo.coupon;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.Map;

public class CouponApp  extends Application{
	public Map<String, Boolean> getmStorePrint() {
		return mStorePrint;
	}
	public void setmStorePrint(Map<String, Boolean> mStorePrint) {
		this.mStorePrint = mStorePrint;
	}
	private Map<String, Boolean> mStorePrint;
	public Bitmap getmCurmap() {
		return mCurmap;
	}
	public void setmCurmap(Bitmap mCurmap) {
		this.mCurmap = mCurmap;
	}
	private Bitmap mCurmap;
	
	/**
	 * Gives true only for a stored TRUE entry. A null map, a null name, a missing entry and FALSE
	 * all give false.
	 */
	public boolean checkStorePrintStatus(String storeName){
		if(mStorePrint == null)
			return false;
		if(storeName == null)
			return false;
		Boolean status = mStorePrint.get(storeName);
		return status != null && status;
	}
}
