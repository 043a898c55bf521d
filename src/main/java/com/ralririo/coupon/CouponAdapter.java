/*
 * Binds a list of Coupon objects to rows built from coupon_list_item, reusing rows through a
 * ViewHolder stored in each row's tag. getView records the highest position it has built, and
 * viewBottomReached uses that to tell whether the last item has been shown. Thumbnails come from
 * the local cache through Coupon.getThumb. When none is cached, AsyncImageLoader fetches one, and
 * the image view's tag decides whether a late result may still be shown in that row. AddCouponList
 * grows the list it was given and refreshes the view. SetCouponList only swaps the reference.
 */
package com.ralririo.coupon;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralririo.net.AsyncImageLoader;

import java.util.List;

public class CouponAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private AsyncImageLoader imageLoader;
	/**
	 * The caller's list is kept by reference, so AddCouponList also grows the caller's list.
	 */
	List<Coupon>		couponList;
	/**
	 * The highest position passed to getView so far. It only increases.
	 */
	private int mLastItem;
	private class ViewHolder {
		public ImageView 	iv;
		public ProgressBar 	pb;
		public TextView	 	tvDetail;
		public TextView		tvTime;
		public TextView		tvPrice;
		public ImageView	ivType;
		public ImageView 	ivRecommend;
	}
	CouponListLoader loader;
	ListView listView;

	public CouponAdapter(ListView listView, List<Coupon> list) {
		imageLoader = new AsyncImageLoader();
		this.listView = listView;
		couponList = list;
		mInflater = null;
		mLastItem = 0;
	}

	/**
	 * Swaps the list without notifyDataSetChanged, so the caller must refresh the view or set a
	 * new adapter.
	 */
	public void SetCouponList(List<Coupon> list) {
		couponList = list;
	}

	/**
	 * Appends to the shared list object, then redraws the rows.
	 */
	public void AddCouponList(List<Coupon> list) {
		couponList.addAll(list);
		notifyDataSetChanged();
	}

	public int getCount() { 
		return couponList.size(); 
	}

	public int getLastItem() {
		return mLastItem;
	}
	
	public Object getItem(int position) { 
		return couponList.get(position); 
	}

	public long getItemId(int position) {
		// The id is just the position. No coupon id is used here.
		return position; 
	}
	
	/**
	 * True once the last item's row has been built. For example, with 15 items and mLastItem 14,
	 * 14+1 equals 15.
	 */
	public boolean viewBottomReached() {
		return mLastItem+1 == getCount();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position > mLastItem) {
			mLastItem = position;
		}
		ViewHolder holder;
		if (convertView == null) {
			// The constructor gets no Context, so the inflater is fetched from the parent on the
			// first new row.
			if (mInflater == null) {
				mInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// attachToRoot is false because the ListView adds the returned row itself.
			convertView = mInflater.inflate(R.layout.coupon_list_item,
					parent,
					false);

			holder = getViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder that was set when it was inflated.
			holder = (ViewHolder) convertView.getTag();
		}

		Coupon coupon = couponList.get(position);

		holder.tvDetail.setText(coupon.getTitle());
		holder.tvTime.setText("有效期至" + coupon.getEndTime());
		// Visibility is set in every case because a recycled row may still show the badge state of
		// its previous coupon. INVISIBLE keeps the badge's space in the layout.
		switch (coupon.getType()) {
		case 1 : holder.ivType.setImageResource(R.drawable.jin_list);
		holder.ivType.setVisibility(View.VISIBLE);
		break;
		case 2 : holder.ivType.setImageResource(R.drawable.sheng_list);
		holder.ivType.setVisibility(View.VISIBLE);
		break;
		default : 
			holder.ivType.setVisibility(View.INVISIBLE);
			break;
		}
		
		// Both branches set the badge, for the same reason as with recycling: the row may keep the
		// previous state.
		if (coupon.isRecommend()) {
			holder.ivRecommend.setVisibility(View.VISIBLE);
		} else {
			holder.ivRecommend.setVisibility(View.INVISIBLE);
		}
		
		holder.tvPrice.setText(coupon.getDiscount());


		// A cached thumbnail is shown at once. Otherwise the spinner stays until the loader calls
		// back with the downloaded image. The tag names the coupon the row shows now.
		holder.iv.setTag(coupon.getID());
		Bitmap bm = coupon.getThumb();
		if (bm != null) {
			holder.iv.setImageBitmap(bm);
			holder.iv.setVisibility(View.VISIBLE);
			holder.pb.setVisibility(View.GONE);
		} else {
			holder.iv.setVisibility(View.GONE);
			holder.pb.setVisibility(View.VISIBLE);


			// The URL is derived from the coupon id through UrlParser, not from a stored field.
			String imageUrl = coupon.getImgThumbUrl().toString();
			String imageId = coupon.getID();
			// These views belong to a recycled row, so the callback writes to them only while they
			// still show this coupon.
			imageLoader.loadDrawable(imageUrl, imageId, true ,holder.iv, holder.pb,
					new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageDrawable,
						String imageUrl,
						String imageId,
						ImageView iv,
						ProgressBar pb) {
					if (!imageId.equals(iv.getTag())) {
						return;
					}
					iv.setVisibility(View.VISIBLE);
					pb.setVisibility(View.GONE);
					iv.setImageBitmap(imageDrawable);
				}
			});
		}

		return convertView;
	}

	/**
	 * Looks up each child view once per inflated row, so recycled rows skip findViewById.
	 */
	private ViewHolder getViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.iv = (ImageView)convertView.findViewById(R.id.img_detail);
		holder.pb = (ProgressBar)convertView.findViewById(R.id.img_loading);
		holder.tvDetail = (TextView)convertView.findViewById(R.id.text_detail);
		holder.tvTime = (TextView)convertView.findViewById(R.id.text_detail_time);
		holder.tvPrice = (TextView)convertView.findViewById(R.id.text_detail_coupon_price);
		holder.ivType = (ImageView)convertView.findViewById(R.id.img_coupon_type);
		holder.ivRecommend = (ImageView)convertView.findViewById(R.id.img_tujian_xiao);
		return holder;
	}

}
