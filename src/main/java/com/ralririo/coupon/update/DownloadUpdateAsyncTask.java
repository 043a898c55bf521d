/*
 * Downloads an update package on a background thread into update.apk under the local cache root
 * and reports progress in the status bar. doInBackground fetches the URL given as the first
 * parameter and streams it to the file in 1024-byte chunks. It publishes a percentage whenever the
 * size is known. onProgressUpdate passes each percentage to UpdateUtil, and onPostExecute asks
 * UpdateUtil to offer installation only when a byte count came back.
 */
package com.ralririo.coupon.update;

import android.content.Context;
import android.os.AsyncTask;

import com.ralririo.coupon.net.NetConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadUpdateAsyncTask extends AsyncTask<String, Integer, Integer> 
{
	Context context;
	
	public DownloadUpdateAsyncTask(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected Integer doInBackground(String... params) 
	{	
		HttpGet httpRequest = new HttpGet(params[0]);
		HttpClient httpclient = new DefaultHttpClient();		

		try
		{
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// Any status other than 200 returns null, so no install notification follows.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				return null;
			}
			HttpEntity entity = httpResponse.getEntity();
			
			long length = entity.getContentLength();
			InputStream is = entity.getContent();
			byte [] buf = new byte[1024];
				
			File file = new File(NetConfig.getLocalRoot() + "update.apk");
			OutputStream os = new FileOutputStream(file);
			
			int total = 0;
			try
			{
				while(true)
				{
					int readSize = is.read(buf);
					if(readSize==-1)
					{
						break;
					}
					os.write(buf, 0, readSize);
					
					// Example: 512000 of 1024000 bytes gives 0.5 * 100 = 50. The double cast keeps
					// the division from truncating to 0 until the download completes.
					total += readSize;
					// Without a content length (-1) there is no percentage to show.
					if (length > 0)
					{
						publishProgress((int)( (double)total/length * 100 ));
					}
				}
			}
			finally
			{
				// Closes both streams even when a read or write fails, before the exception
				// reaches the catch blocks below.
				is.close();
				os.close();
			}
			return total;
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Null: the download failed, and there is nothing to install.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		UpdateUtil.notifyDownload(context, progress[0]);
		super.onProgressUpdate(progress);
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		if (result != null)
		{
			UpdateUtil.notifyInstallApk(context);
		}
	}
}
