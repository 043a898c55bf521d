/*
 * Turns JSON replies from the coupon server into Store and Coupon lists and into success flags.
 * Each reply is checked through its err_code field, which must be the string "0". Entries are read
 * from the detail array, one object per store or coupon. Errors are printed rather than thrown, so
 * callers get null, a partial list or false instead of an exception.
 */
package com.ralririo.coupon.util;

import com.ralririo.coupon.Coupon;
import com.ralririo.coupon.Store;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponObjectParser
{	
	/**
	 * Returns null only for null input, and an empty list when err_code is not "0". A failing
	 * entry ends the loop but keeps the stores parsed before it.
	 */
	public static List<Store> ParseStoreList(JSONObject json)
	{
		if(json==null)
		{
			return null;
		}
		
		List<Store> retStoreList = new ArrayList<Store>();
		int num;
		
		try
		{
			String code;
			int index;
			
			code = json.getString("err_code");
			
			if(code.equals("0"))
			{
				JSONArray storeList = json.getJSONArray("detail");
				num = storeList.length();
				
				for(index=0; index<num; ++index)
				{
					JSONObject oj = storeList.getJSONObject(index);
					Store s = new Store();
					s.SetText(oj.getString("name"));
					s.setId(oj.getString("_id"));
					s.setStore(oj.getString("store"));
					
					// Only the exact string "true" sets need_print; any other value counts as
					// false.
					if(oj.getString("need_print").equals("true"))
					{
						s.setNeedPrint(true);
					}
					else
					{
						s.setNeedPrint(false);
					}
					
					// A bad url leaves the store without one, but the store is still added to the
					// list.
					try
					{
						URL url = new URL(oj.getString("url"));
						s.SetUrl(url);
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
					
					retStoreList.add(s);
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
		}
		
		return retStoreList;
	}
	
	/**
	 * Returns false for null input, a missing err_code, or any code other than "0".
	 * ParseFeedbackReport applies the same rule.
	 */
	public static boolean ParseEmailResponse(JSONObject json)
	{
		boolean status = false;
		
		try
		{
			if(json==null)
			{
				return false;
			}
			
			String code = json.getString("err_code");
			
			if(code.equals("0"))
			{
				status = true;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return status;
	}
	
	public static List<Coupon> ParseCouponList(JSONObject json)
	{
		if(json==null)
		{
			return null;
		}
		
		List<Coupon> retList = new ArrayList<Coupon>();
		int num;
		
		try
		{
			String code;
			int index;
			
			code = json.getString("err_code");
			
			if(code.equals("0"))
			{
				JSONArray couponList = json.getJSONArray("detail");
				num = couponList.length();
				
				for(index=0; index<num; ++index)
				{
					JSONObject oj = couponList.getJSONObject(index);
					Coupon coupon = new Coupon();
					coupon.setStoreName(oj.getString("store"));
					coupon.setTitle(oj.getString("title"));
					coupon.setEndTime(oj.getString("endtime"));
					coupon.setID(oj.getString("_id"));
					
					// Only the key's presence matters, so a recommend entry with any value, even
					// false, marks the coupon as recommended.
					if(oj.has("recommend"))
					{
						coupon.setRecommend(true);
					}
					else
					{
						coupon.setRecommend(false);
					}
					
					if(oj.has("desc"))
						coupon.setDesc(oj.getString("desc"));
					
					// Type and discount are set only together. An empty discount then resets the
					// type to 0.
					if(oj.has("coupon_type") && oj.has("discount"))
					{
						coupon.setType(oj.getInt("coupon_type"));
						coupon.setDiscount(oj.getString("discount"));
					}
					
					if(coupon.getDiscount().length()==0)
					{
						coupon.setType(0);
					}
					
					try
					{
						URL imgurl = new URL(oj.getString("img"));
						coupon.setImgOriUrl(imgurl);
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
					
					retList.add(coupon);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return retList;
	}
	
	public static boolean ParseFeedbackReport(JSONObject json)
	{
		boolean status = false;
		
		try
		{
			if(json==null)
			{
				return false;
			}
			
			String code = json.getString("err_code");
			
			if(code.equals("0"))
			{
				status = true;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return status;
	}
}
