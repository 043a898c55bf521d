package com.ralririo.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralririo.coupon.net.UrlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads images on a background thread, keeps each one in the cache file of its id and in
 * memory, and hands it to the caller's callback on the main thread.
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageDrawable, String imageUrl, String imageId, ImageView iv, ProgressBar pb);
	}

	/**
	 * Returns the bitmap at once when this loader already holds it; otherwise returns null and
	 * calls back once the download has ended. A failed download calls nothing back.
	 */
	public Bitmap loadDrawable(final String imageUrl, final String imageId, boolean isThumb,
			final ImageView imageView, final ProgressBar progressBar, final ImageCallback imageCallback) {
		SoftReference<Bitmap> reference = imageCache.get(imageUrl);
		Bitmap held = reference == null ? null : reference.get();
		if (held != null) {
			return held;
		}
		final String localPath = isThumb ? UrlParser.Id2ThumbFilePath(imageId) : UrlParser.Id2FilePath(imageId);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Bitmap bitmap = (Bitmap) message.obj;
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				imageCallback.imageLoaded(bitmap, imageUrl, imageId, imageView, progressBar);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = loadImageFromUrl(imageUrl, localPath);
				if (bitmap != null) {
					handler.sendMessage(handler.obtainMessage(0, bitmap));
				}
			}
		}.start();
		return null;
	}

	private static Bitmap loadImageFromUrl(String imageUrl, String localPath) {
		try {
			InputStream is = new URL(imageUrl).openStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int readSize;
			try {
				while ((readSize = is.read(buf)) != -1) {
					bytes.write(buf, 0, readSize);
				}
			} finally {
				is.close();
			}
			byte[] data = bytes.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				File file = new File(localPath);
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
