package com.ralririo.coupon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralririo.coupon.net.UrlParser;

import java.net.URL;

/**
 * Store record of the grid. The icon is not held in memory: it is read from the file that the
 * image loader keeps under the store's id.
 */
public class Store {

	private String		text;
	private String		id;
	private String		store;
	private boolean		needPrint;
	private URL			url;

	public void SetText(String text) {
		this.text = text;
	}

	public String GetText() {
		return text;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public String getStore() {
		return store;
	}

	public void setNeedPrint(boolean needPrint) {
		this.needPrint = needPrint;
	}

	public boolean isNeedPrint() {
		return needPrint;
	}

	public void SetUrl(URL url) {
		this.url = url;
	}

	public URL GetUrl() {
		return url;
	}

	/**
	 * Returns null while the icon has not been downloaded.
	 */
	public Bitmap GetIcon() {
		return BitmapFactory.decodeFile(UrlParser.Id2FilePath(id));
	}
}
