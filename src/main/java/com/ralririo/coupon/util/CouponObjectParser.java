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
			index = 0;
			
			if(code.equals("0"))
			{
				JSONArray couponList = json.getJSONArray("detail");
				num = couponList.length();
				
				for(index=0; index<num; ++index)
				{
					JSONObject oj = couponList.getJSONObject(index);
					Store s = new Store();
					s.SetText(oj.getString("name"));
					s.setId(oj.getString("_id"));
					s.setStore(oj.getString("store"));
					
					if(oj.getString("need_print").equals("true"))
					{
						s.setNeedPrint(true);
					}
					else
					{
						s.setNeedPrint(false);
					}
					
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
			index = 0;
			
			if(code.equals("0"))
			{
				JSONArray couponList = json.getJSONArray("detail");
				num = couponList.length();
				
				for(index=0; index<num; ++index)
				{
					JSONObject oj = couponList.getJSONObject(index);
					Coupon s = new Coupon();
					s.setStoreName(oj.getString("store"));
					s.setTitle(oj.getString("title"));
					s.setEndTime(oj.getString("endtime"));
					s.setID(oj.getString("_id"));
					
					if(oj.has("recommend"))
					{
						s.setRecommend(true);
					}
					else
					{
						s.setRecommend(false);
					}
					
					if(oj.has("desc"))
						s.setDesc(oj.getString("desc"));
					
					if(oj.has("coupon_type") && oj.has("discount"))
					{
						s.setType(oj.getInt("coupon_type"));
						s.setDiscount(oj.getString("discount"));
					}
					
					if(s.getDiscount().length()==0)
					{
						s.setType(0);
					}
					
					try
					{
						URL imgurl = new URL(oj.getString("img"));
						s.setImgOriUrl(imgurl);
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
					
					retList.add(s);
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
