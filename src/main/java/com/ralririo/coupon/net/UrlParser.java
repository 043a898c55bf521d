/*
 * Maps remote image locations to files under the local cache root and builds server image URLs
 * from a coupon id. It can also test whether a cached copy exists. File paths and server URLs use
 * the same id-based names, id.jpg and id.thumb.jpg, so a download and its cache file match.
 */
package com.ralririo.coupon.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlParser 
{
	public static String Url2FilePath(URL url)
	{
		String pathRoot = NetConfig.getLocalRoot();

		String strHost = url.getHost();
		String strPath = url.getPath();
		
		return pathRoot + strHost + strPath;
	}
	
	public static String Id2FilePath(String id)
	{
		return NetConfig.getLocalRoot() + id + ".jpg";
	}
	
	public static String Id2ThumbFilePath(String id)
	{
		return NetConfig.getLocalRoot() + id + ".thumb.jpg";
	}
	
	/**
	 * Returns null when the built string is not a valid URL, so callers must check the result.
	 */
	public static URL Id2WebImgUrl(String id)
	{
		String urlString = NetConfig.serverResourceAddr + "coupon/" + id + ".jpg";
		URL url = null;
		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return url;
	}

	public static URL Id2WebThumbImgUrl(String id)
	{
		String urlString = NetConfig.serverResourceAddr + "coupon/" + id + ".thumb.jpg";
		URL url = null;
		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return url;
	}
	
	public static boolean CheckCacheExist(URL url) 
	{
		String path = Url2FilePath(url);
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * An empty file counts as missing here, while the URL overload only checks that the file
	 * exists.
	 */
	public static boolean CheckCacheExist(String id)
	{
		String path = Id2FilePath(id);
		File file = new File(path);
		if(file.exists() && file.length()!=0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
