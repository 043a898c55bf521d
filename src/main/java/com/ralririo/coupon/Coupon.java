/*
 * Holds one coupon's details and caches its full-size and thumbnail images as JPEG files, at local
 * paths that UrlParser derives from the coupon id. The image setters write those files and the
 * image getters decode them again, so the id must be set before any image is stored or read. The
 * web image URLs are also derived from the id. The URL kept by setImgOriUrl is stored separately.
 */
package com.ralririo.coupon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralririo.coupon.net.UrlParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class Coupon {

	private String		store;
	private String		endTime;
	private String		desc;
	private String		title;
	private double		price;
	/**
	 * CouponAdapter shows a badge for 1 and for 2 and hides it for any other value.
	 */
	private int			type;
	private String		discount;
	private URL			url;
	/**
	 * Stays null until setID is called. Until then the image setters store nothing.
	 */
	private String		id;
	private String		startTime;
	private boolean 	recommend;


	public Coupon() {

		store = "";
		endTime = "";
		desc = "";
		price = 0;
		type = 0;// 0 normal 1 jin 2 sheng
		discount = "";
		url = null;
		id = null;
		recommend = false;
	}

	public void setStoreName(String storeName) {
		store = storeName;
	}

	public String getStoreName() {
		return store;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	/**
	 * Saves to the full-size path. It does nothing while id is null, so call setID first.
	 */
	public void setIcon(Bitmap bitmap) {
		if (id != null) {
			SaveIconLocal(bitmap, false);
		}
	}

	/**
	 * Decodes the file again on each call. BitmapFactory.decodeFile gives null when the file is
	 * absent or cannot be decoded, and CouponAdapter treats that null as "not cached".
	 */
	public Bitmap getIcon() {
		return LoadIconLocal(false);
	}

	public void setThumb(Bitmap bitmap) {
		if (id != null) {
			SaveIconLocal(bitmap, true);
		}
	}

	public Bitmap getThumb() {
		return LoadIconLocal(true);
	}

	public void setImgOriUrl(URL url) {
		this.url = url;
	}

	public URL getImgOriUrl() {
		return url;
	}

	/**
	 * Built from the id alone and not from the URL given to setImgOriUrl.
	 */
	public URL getImgUrl() {
		return UrlParser.Id2WebImgUrl(id);
	}

	public URL getImgThumbUrl() {
		return UrlParser.Id2WebThumbImgUrl(id);
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getPrice() {
		return price;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getDiscount() {
		return discount;
	}
	
	public boolean isRecommend() {
		return recommend;
	}

	public void setRecommend(boolean recommend) {
		this.recommend = recommend;
	}

	
	/**
	 * Checks only the full-size file. It returns null until setIcon has saved one.
	 */
	public Uri getIconUri() {
		String localPath = UrlParser.Id2FilePath(id);
		File cacheFile = new File(localPath);
		if (!cacheFile.exists()) {
			return null;
		}
		return Uri.fromFile(cacheFile);
	}
	
	/**
	 * isThumb chooses between the thumbnail path and the full-size path for the same id.
	 */
	private Bitmap LoadIconLocal(Boolean isThumb) {
		String localPath;
		if (isThumb) {
			localPath = UrlParser.Id2ThumbFilePath(id);
		} else {
			localPath = UrlParser.Id2FilePath(id);
		}
		return BitmapFactory.decodeFile(localPath);
	}

	private boolean SaveIconLocal(Bitmap bm, Boolean isThumb) {
		// A null bitmap returns false before anything is written to disk.
		if (bm == null) {
			return false;
		}

		String localPath;
		if (isThumb) {
			localPath = UrlParser.Id2ThumbFilePath(id);
		} else {
			localPath = UrlParser.Id2FilePath(id);
		}

		File cacheFile = new File(localPath);

		try {
			// The cache folder may not exist yet, so the parent folders are created before the
			// stream opens the file.
			cacheFile.getParentFile().mkdirs();
			cacheFile.createNewFile();
			FileOutputStream out = new FileOutputStream(cacheFile);
			try {
				// Writes a JPEG at quality 100. The finally block closes the stream even when
				// compress or flush throws.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;

	}

	public void setTitle(String text) {
		title = text;
	}

	public String getTitle() {
		return title;
	}

	public void setStartTime(String text) {
		startTime = text;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setEndTime(String text) {
		endTime = text;
	}

	public String getEndTime() {
		return endTime;
	}
}
