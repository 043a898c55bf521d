/*
 * Feeds a GridView with one cell per Store, showing its name and icon. An icon already held by the
 * Store is shown at once. Otherwise AsyncImageLoader fetches it by URL and id, and the callback
 * finds the target ImageView in the grid by its URL tag. SetStoreList only swaps the backing list,
 * so the grid sees the change on its next refresh, for example after notifyDataSetChanged.
 */
package com.ralririo.coupon;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralririo.net.AsyncImageLoader;

import java.util.List;

public class StoreAdapter extends BaseAdapter {
	StoreListLoader loader;
	List<Store> storeList;
	GridView gridView ;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	public StoreAdapter(GridView gridView,List<Store> storeList) {
		this.gridView = gridView;
		this.storeList = storeList;
	}

	public void SetStoreList(List<Store> l) {
		this.storeList = l;
	}

	@Override
	public int getCount() {
		// storeList must be non-null, since both the constructor and SetStoreList accept whatever
		// they are given.
		return storeList.size();
	}

	@Override
	public Object getItem(int position) {
		return storeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow a store after the list is replaced.
		return position;
	}

	private ViewGroup getViewGroup(View contentView, ViewGroup parent) {
		ViewGroup v = null;
		// A recycled cell is reused when it is a ViewGroup; otherwise a new main_item is inflated
		// with no parent attached.
		if (contentView instanceof ViewGroup) {
			v = (ViewGroup) contentView;
		} else {
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			v = (ViewGroup) inflater.inflate(R.layout.main_item, null);
		}

		return v;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		ViewGroup v = getViewGroup(contentView, parent);
		Store store = storeList.get(position);

		// 店名
		TextView vText = (TextView) v.findViewById(R.id.text);
		vText.setText(store.GetText());

		// 图标
		ImageView vImage = (ImageView) v.findViewById(R.id.icon);
		Bitmap bm = store.GetIcon();
		if (null != bm) {
			vImage.setImageBitmap(bm);
			vImage.setTag(null);
		} else {
			//下载图标
			String imageUrl = store.GetUrl().toString();//icon str 
			String imageId = store.getId();
			// Tagging with the URL lets the callback find whichever view still shows this URL. A
			// view recycled for another store no longer carries the tag (a cached icon clears it),
			// so it never gets a stale icon.
			vImage.setTag(imageUrl);
			// A non-null return is shown right away; otherwise the icon arrives later through the
			// callback. The null ImageView and ProgressBar arguments leave the callback to find
			// the view itself.
			bm = imageLoader.loadDrawable(imageUrl, imageId,false,
					null,null,new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap imageDrawable, String imageUrl,
								String imageId , ImageView iv, ProgressBar pb) {
							// findViewWithTag returns null when no cell in the grid still carries
							// this URL, and the bitmap is then dropped.
							ImageView vImageBytag = (ImageView) gridView.findViewWithTag(imageUrl);
							if (vImageBytag != null) {
								vImageBytag.setImageBitmap(imageDrawable);
							}
						}
					});
			if (bm != null)
				vImage.setImageBitmap(bm);
		}
		return v;
	}

}
