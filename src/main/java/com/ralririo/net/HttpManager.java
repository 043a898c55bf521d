/*
 * Sends HTTP requests with the Apache client and returns response bodies as strings, or null on
 * failure. CallAPI posts an api name and its parameter as a UTF-8 form to
 * NetConfig.serverRootAddr, and tries again only when an attempt throws. HttpGet fetches a URL
 * with the cookie store shared across calls, so cookies the server sets are sent on later gets.
 * encodeJSON escapes text before it is placed inside a JSON string literal.
 */
package com.ralririo.net;

import android.util.Log;

import com.ralririo.coupon.net.NetConfig;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpManager {

	/**
	 * Timeouts in milliseconds for connecting and for waiting on socket data; only CallAPI applies
	 * them.
	 */
	private static int timeoutConnection = 3000;
	private static int timeoutSocket = 5000;
	/**
	 * Number of attempts CallAPI makes; another attempt follows only an exception, never an HTTP
	 * response of any status.
	 */
	private static int retryTimes = 3;
	//JSON字符串转义前置部分
	public static String[] JSONConvertFrom = new String[] { "\\", "\n", "\r", // \n \r
			"\b", // \b
			"\t", // \t
			"'", "\"" };
	//JSON字符串转义后置部分
	public static String[] JSONConvertTo = new String[] { "\\\\", "\\n", "\\r", // \n \r
			"\\b", // \b
			"\\t", // \t
			"'", "\\\"" };
	// cookies
	public static BasicCookieStore cookies = new BasicCookieStore();
	
	// error code
	public static int errCode = 0;
	

	//JSON字符串数据转义
	public static String encodeJSON(String s) {
		// Pairs are applied by index in order, so the backslash must stay first, or the
		// backslashes added for quotes and newlines would be doubled again; for example a"b
		// becomes a\"b, and a newline becomes the two characters \n.
		int i;
		for (i = 0; i < JSONConvertFrom.length; ++i)
			s = s.replace(JSONConvertFrom[i], JSONConvertTo[i]);
		return s;
	}

	/**
	 * Returns the body only for status 200; any other status, an exception on every attempt, or a
	 * failure reading the body gives null.
	 */
	public static String CallAPI(String api, String param) {
		Log.v("API_Param", String.format("%s %s", api, param));

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("api", api));
		nameValuePairs.add(new BasicNameValuePair("param", param));

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		HttpPost httpRequest = new HttpPost(NetConfig.serverRootAddr);
		// One client for every attempt, with a 3000 ms connect and a 5000 ms read timeout. Its
		// connections are shut down before returning, whatever the outcome.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpResponse httpResponse = null;
		int statusCode = 0;
		for (int iRetry = 0; iRetry < retryTimes; ++iRetry) {
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				statusCode = (httpResponse = httpClient.execute(httpRequest)).getStatusLine()
						.getStatusCode();
				// A response of any status ends the loop; a status other than 200 stays in
				// statusCode so the check after the loop returns null.
				if (HttpStatus.SC_OK == statusCode) {
					Log.v("Http request OK", "");
					break;
				}
				Log.v("Http request error", String.format("%d", statusCode));
				break;
			} catch (ConnectTimeoutException ex) {
				// ConnectTimeoutException extends InterruptedIOException, so its handler has to
				// come before the broader one.
				Log.v("Http request retry", "Connect error");
			} catch (InterruptedIOException ex) {
				Log.v("Http request retry", "Socket error");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// statusCode is still 0 when every attempt threw, which also skips this block, so
		// httpResponse is set whenever it runs.
		if (HttpStatus.SC_OK == statusCode) {
			try {
				// The body is decoded as UTF-8 whatever charset the server declares.
				String sResult = EntityUtils.toString(httpResponse.getEntity(), "utf8");
				Log.v("Http request value", sResult);
				httpClient.getConnectionManager().shutdown();
				return sResult;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		httpClient.getConnectionManager().shutdown();
		return null;
	}

	/**
	 * Returns the body for status 200, and null for any other status or any exception.
	 */
	public static String HttpGet(final String URL) {
		Log.v("HttpManager", URL);
		HttpGet httpRequest = new HttpGet(URL);
		
		CookieSpecBase cookieSpecBase = new BrowserCompatSpec   ();    
		// Cookies in the shared store are formatted into Cookie headers and added to the request
		// by hand.
		List<Header> cookieHeader = cookieSpecBase.formatCookies(cookies.getCookies());    
		for (int i = 0; i < cookieHeader.size(); i++) {    
			httpRequest.addHeader(cookieHeader.get(i));    
		}    
		DefaultHttpClient mHttpClient     = new DefaultHttpClient();    
		// Attaching the same store lets cookies set by this response land in it for the next call.
		mHttpClient.setCookieStore(cookies); 
		Log.v("HttpManager", String.format("%d cookies", cookies.getCookies().size()));
		try {
			HttpResponse httpResponse = mHttpClient
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				Log.v("HttpManager", strResult);
				return strResult;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
