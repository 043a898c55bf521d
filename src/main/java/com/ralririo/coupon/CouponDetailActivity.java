/*
 * Shows one coupon at a time from the list and index held as static fields on CouponListActivity,
 * on a ViewFlipper with two pages whose views carry the suffixes 1 and 2. showBuffer picks the
 * page that setCouponInfo and FetchImage fill, so a fling flips the flag, fills the hidden page,
 * then animates to it. Horizontal flings move the shared index with wrap-around and write it back,
 * so the list screen sees the new position. Each move and each pause reports the coupon just left
 * if it stayed in view longer than three seconds, timed from timeLastSpot. dispatchTouchEvent runs
 * a small tap state machine ahead of every child view, which the image listeners read to open the
 * full image, and the share button opens a dialog whose dismissal may post an email request in a
 * background task.
 */
package com.ralririo.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralririo.coupon.net.NetConfig;
import com.ralririo.coupon.util.CouponObjectParser;
import com.ralririo.net.AsyncImageLoader;
import com.ralririo.net.HttpManager;
import com.ralririo.util.DeviceUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both touch listener and gesture listener itself: touches on the detail list go to
 * mGestureDetector, which calls back onFling here, while the other gesture callbacks return false
 * or do nothing.
 */
public class CouponDetailActivity extends Activity implements
		View.OnTouchListener, GestureDetector.OnGestureListener {
	/**
	 * Coupon on screen, set by setCouponInfo and onFling; it stays null when setCouponInfo finds
	 * no list, which makes onCreate close the screen.
	 */
	Coupon couponCurr;
	ImageView imageViewImg1;
	ImageView imageViewImg2;
	ImageView imageViewType1;
	ImageView imageViewType2;
	ImageView imageViewRec1;
	ImageView imageViewRec2;
	ImageView imageViewPrint1;
	ImageView imageViewPrint2;
	
	TextView textViewTitle1;
	TextView textViewTime1;
	TextView textViewTitle2;
	TextView textViewTime2;
	
	LinearLayout layoutInfos1;
	LinearLayout layoutInfos2;
	
	String strEmail;
	List<Map<String, Object>> list;   
	long timeLastSpot = 0;//Start spot at this coupon
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	/**
	 * Stay threshold: a coupon is reported only if more than 3000 ms passed since timeLastSpot.
	 */
	private final int MIN_MILLIS_AS_STAY = 3*1000;  //ms
	/**
	 * A fling needs more than 50 px of horizontal travel; with a velocity floor of 0, any non-zero
	 * horizontal speed passes.
	 */
	private final int FLING_MIN_DISTANCE = 50;
	private final int FLING_MIN_VELOCITY = 0;
	/**
	 * Display density, read in onCreate; the 1.5 start value matters only if dipToPx ran before
	 * that read.
	 */
	private float scaleDevice = 1.5f;
	
	/**
	 * Holds the two pages; showNext and showPrevious switch between them after the hidden page has
	 * been filled.
	 */
	private ViewFlipper flipper; 
	/**
	 * False means page 1 (fields ending in 1) is the one being filled, true means page 2; onFling
	 * flips it before each refill.
	 */
	private boolean showBuffer; 	
	GestureDetector mGestureDetector;
	/**
	 * Whether external storage was mounted at creation; when false, setCouponInfo sets no image
	 * and no tap handler, and FetchImage's callback sets the loaded bitmap itself.
	 */
	private boolean storageAvailable;
	
	/**
	 * Where the current press began, used to cancel a tap once the finger moves more than 10 px
	 * away.
	 */
	private PointF start = new PointF();  
	private float dist;

	/**
	 * Tap state, one of NONE, DOWN or IMGCLICK; dispatchTouchEvent writes it and the image touch
	 * listeners read and reset it.
	 */
	private int mode = 0;

	static final int NONE = 0;  
    static final int DOWN = 1;
    static final int IMGCLICK = 2;
    
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private final int SHARE_DIALOG = 1;
	
	/**
	 * When true at share-dialog dismissal, an email for the current coupon is sent and the flag is
	 * cleared, so one true value yields one request; in this class only onCreate and the dismiss
	 * listener write it.
	 */
	boolean sendState;
	/**
	 * Order matters: views are looked up before setCouponInfo fills them, storageAvailable is set
	 * before it because it gates the image, and timeLastSpot starts at creation so the first stay
	 * is measured from opening. The null check must come before FetchImage, which dereferences
	 * couponCurr.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
	 
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Density must be read before setCouponInfo, since setPrintStatus converts margins through
        // dipToPx.
        scaleDevice = dm.density;

	    setContentView(R.layout.coupon_detail);	    
	    setDetailViews();
	    if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {  //判断是否插入了SD卡
		    storageAvailable = true;
		} else {
	        storageAvailable = false;
	    }
	    timeLastSpot = System.currentTimeMillis();
	    setCouponInfo();
	    // With no coupon to show (no list, as after the system restarts this screen alone) it closes.
	    if (null == couponCurr) {
	    	finish();
	    	return;
	    }
	    showBuffer = false; 
	    sendState = false;
	    
	    strEmail = getString(R.string.str_mail);
	    // Get image of current coupon. The coupon's icon is attacted on when back success. show it on next cycle  
	    FetchImage(!showBuffer);
	    
	    flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);  
	    mGestureDetector = new GestureDetector(this);  
	    
	    LinearLayout detailListLayout = (LinearLayout) findViewById(R.id.coupon_detail_list);  
	    detailListLayout.setOnTouchListener(this);  
	    detailListLayout.setLongClickable(true);  
	}
	
	/**
	 * Passing -1 makes sendCouponStayStatus use the shared current index, so leaving the screen
	 * reports the coupon on show; timeLastSpot becomes the pause time, and a later measure counts
	 * from there.
	 */
	@Override
	protected void onPause() {
		sendCouponStayStatus(-1);  // Compare current coupon with previous to judge if necessary sending log 
		super.onPause();
	}
	
	public void setDetailViews() {
		textViewTitle1 = (TextView)this.findViewById(R.id.coupon_detail_title_first);
		textViewTime1 = (TextView)this.findViewById(R.id.coupon_detail_time_first);
		
		imageViewImg1 = (ImageView)this.findViewById(R.id.coupon_detail_img_first);
		imageViewType1 = (ImageView)this.findViewById(R.id.coupon_detail_type_first);
		textViewTitle2 = (TextView)this.findViewById(R.id.coupon_detail_title_second);
		textViewTime2 = (TextView)this.findViewById(R.id.coupon_detail_time_second);
		
		imageViewImg2 = (ImageView)this.findViewById(R.id.coupon_detail_img_second);
		imageViewType2 = (ImageView)this.findViewById(R.id.coupon_detail_type_second);
		imageViewRec1 = (ImageView)this.findViewById(R.id.coupon_tujian_first);  
		imageViewRec2 = (ImageView)this.findViewById(R.id.coupon_tujian_second);  
		imageViewPrint1 = (ImageView)this.findViewById(R.id.coupon_print_first);
		imageViewPrint2 = (ImageView)this.findViewById(R.id.coupon_print_second); 
		
		layoutInfos1 = (LinearLayout)this.findViewById(R.id.textInfosDetailLayout1);
		layoutInfos2 = (LinearLayout)this.findViewById(R.id.textInfosDetailLayout2);
	}
	
	public void cancelDetailActivity(View view){  
		finish();
	}

	/**
	 * The dialog is offered only with a network; otherwise a toast asks the user to check the
	 * connection.
	 */
	public void onClickShare(View view) {
		if (DeviceUtil.isNetworkAvailable(this)) {
				showDialog(SHARE_DIALOG);
		} else {
			Toast.makeText(getBaseContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds the share dialog for SHARE_DIALOG; any other id returns null. The listener reads
	 * couponCurr at dismissal time, so it mails whichever coupon is on screen then, not the one
	 * shown when the dialog was built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	    	case SHARE_DIALOG: 
	    		dialog = new ShareDialog(this);
	    		DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (sendState) {
							String id = couponCurr.getID();
							SendCouponEmail(id);
							sendState = false;
						}
					}
		    		
		    	};	    		
	    		dialog.setOnDismissListener(listener);  
	    		break;
	    }  
	    return dialog;  
	}
	
	/**
	 * Posts params[1] as the body to the URL in params[0] off the main thread, then hands the
	 * parsed JSON to OnEmailSend on the main thread; the result is null when the call returned
	 * null or the text is not valid JSON.
	 */
	public class SendEmailTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			String JSONStr = HttpManager.CallAPI(params[0], params[1]);
			JSONObject object = null;
			if (JSONStr == null) {
				return null;
			} else {
				try {
					// Drops any text before the first brace; with no brace, indexOf gives -1,
					// Math.max makes it 0, and the whole string goes to the parser, which then
					// throws and yields null.
					JSONStr = JSONStr.substring(Math.max(0, JSONStr.indexOf('{')));
					object = new JSONObject(JSONStr);
					return object;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(JSONObject object) {
			OnEmailSend(object);
		}
	}
	
	/**
	 * Builds the body by hand; JSONObject.quote wraps and escapes each value, so an id 42 becomes
	 * "cid":"42" and a quote inside a value stays within its string. A null original image URL
	 * becomes the text null in quotes through String.valueOf.
	 */
	private void SendCouponEmail(String id) {
		String params = "{\"send_to\":" + JSONObject.quote(strEmail) + ", \"reply_to\":\"coupon@mail.example\", \"cid\":" + JSONObject.quote(id) + ", \"url\":" + JSONObject.quote(String.valueOf(couponCurr.getImgOriUrl())) + "}";
		new SendEmailTask().execute(NetConfig.apiSendMail, params);
	}

	/**
	 * A null object from a failed call is passed to ParseEmailResponse as is; a false result shows
	 * the retry toast, a true one the sending toast.
	 */
	private void OnEmailSend(JSONObject object) {
		boolean status = CouponObjectParser.ParseEmailResponse(object);
		if (!status) {
			Toast.makeText(this, "优惠券发送失败，请重试", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "优惠券发送中，请稍候", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fills the page picked by showBuffer from the shared list and index: print status and
	 * margins, text, recommend badge, image with its tap handler, and type icon. It runs on
	 * create, after each fling, and again from FetchImage's callback. A clamped index is not
	 * written back to the shared index; with 3 coupons and index 5, item 2 is shown.
	 */
	private void setCouponInfo() {
		List<Coupon> list = CouponListActivity.couponList;
		int location = CouponListActivity.couponIndex;
		// An index past the end is clamped to the last coupon; a missing or empty list logs and
		// returns, leaving couponCurr unchanged.
		if (null == list || location >= list.size()) {
			if (null != list && list.size() > 0) {
				location = list.size() - 1;
			} else {
				Log.v("No coupon", 
						String.format("location: %d, list: %s", location, list));  
				return;
			}
		}
		couponCurr = list.get(location);
		
		// Print status is looked up by store name in the application object and decides the
		// margins that setPrintStatus applies.
		CouponApp cApp = (CouponApp)this.getApplication();  	
		setPrintStatus(cApp.checkStorePrintStatus(couponCurr.getStoreName()), showBuffer);
		
		if (!showBuffer)
		{
			textViewTitle1.setText(Html.fromHtml(couponCurr.getDesc()));
			textViewTime1.setText("有效期至 " + couponCurr.getEndTime());
			if (couponCurr.isRecommend()) {
				imageViewRec1.setVisibility(View.VISIBLE);
			} else {
				imageViewRec1.setVisibility(View.INVISIBLE);
			}
		} else {
			textViewTitle2.setText(Html.fromHtml(couponCurr.getDesc()));
			textViewTime2.setText("有效期至 " + couponCurr.getEndTime());
			if (couponCurr.isRecommend()) {
				imageViewRec2.setVisibility(View.VISIBLE);
			} else {
				imageViewRec2.setVisibility(View.INVISIBLE);
			}
		}
		
		if (storageAvailable) {
			// bm1 keeps the coupon's full icon for the tap handler, while bm may fall back to the
			// thumbnail for display, so a coupon shown with only its thumbnail answers a tap with
			// a toast instead of opening.
			final Bitmap bm1 ;
			Bitmap bm = couponCurr.getIcon();
			bm1=bm;
			if (null == bm) {
				bm = couponCurr.getThumb();
			}
			if (!showBuffer) {
				Bitmap bmLast = GetFitSizeImage(bm, 1);
				imageViewImg1.setImageBitmap(bmLast);
				imageViewImg1.setOnTouchListener(new android.view.View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Log.v("wenzw","imageview:"+String.valueOf(mode)+" "+String.valueOf(event.getAction()));
						// dispatchTouchEvent runs before this listener, so on the release mode is
						// already IMGCLICK if the press stayed within 10 px; returning true
						// consumes every event on the image.
						if(mode==IMGCLICK&&event.getAction()==MotionEvent.ACTION_UP)
						  {	
							if (bm1==null)
							{
								if (DeviceUtil.isNetworkAvailable(CouponDetailActivity.this)) {
									Toast.makeText(getBaseContext(), "正在载入优惠券详情图片，请稍候", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getBaseContext(), "网络暂时不可用，请检查后重试", Toast.LENGTH_SHORT).show();
								}
							}
							else
							{
								// The bitmap reaches ImageDisplayActivity through the application
								// object; the intent carries no data.
								mode=NONE;
			        			CouponApp capp = (CouponApp)getApplication();  	
			        			capp.setmCurmap(bm1);
			        			Intent intent = new Intent(CouponDetailActivity.this, ImageDisplayActivity.class); 
			        			startActivity(intent); 
							}
						  }
						

						return true;
					}
				});
			} else {
				Bitmap bmLast = GetFitSizeImage(bm, 2);
				imageViewImg2.setImageBitmap(bmLast);
				imageViewImg2.setOnTouchListener(new android.view.View.OnTouchListener() {
					@Override
			           public boolean onTouch(View v, MotionEvent event) {
						Log.v("wenzw","imageview:"+String.valueOf(mode)+" "+String.valueOf(event.getAction()));
						 if(mode==IMGCLICK&&event.getAction()==MotionEvent.ACTION_UP)
						  {	
			        			if (bm1==null)
								{
			        				if (DeviceUtil.isNetworkAvailable(CouponDetailActivity.this)) {
										Toast.makeText(getBaseContext(), "正在载入优惠券详情图片，请稍候", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getBaseContext(), "网络暂时不可用，请检查后重试", Toast.LENGTH_SHORT).show();
									}
								}
								else
								{
					    			mode=NONE;
				        			CouponApp capp = (CouponApp)getApplication();  	
				        			capp.setmCurmap(bm1);
				        			Intent intent = new Intent(CouponDetailActivity.this, ImageDisplayActivity.class); 
				        			
				        			startActivity(intent); 	
								}
						  }
						 return true; 
			           }
				});
				// Returning false leaves touches on the page 2 type icon unhandled, so they pass
				// on to its parent.
				imageViewType2.setOnTouchListener(new android.view.View.OnTouchListener() {
					@Override
			           public boolean onTouch(View v, MotionEvent event) {
						return false;
			           }
				});
			}
		}

		ImageView ivTypeDest;
		if (showBuffer) {
			ivTypeDest = this.imageViewType2;
		} else {
			ivTypeDest = this.imageViewType1;
		}
		// Types 1 and 2 pick their icon; any other value hides the icon on the page being filled.
		switch (couponCurr.getType()) {
		case 1:
			ivTypeDest.setImageResource(R.drawable.jin_detail);
			ivTypeDest.setVisibility(View.VISIBLE);
			break;
		case 2:
			ivTypeDest.setImageResource(R.drawable.sheng_detail);
			ivTypeDest.setVisibility(View.VISIBLE);
			break;
		default:
			ivTypeDest.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * Rounds half up for positive values: at density 1.5, 28.67 dip gives 43.005 + 0.5, truncated
	 * to 43 px.
	 */
	private int dipToPx(float dip) {
	    return (int)(scaleDevice * dip + 0.5f);
	}
	
	/**
	 * For the page picked by buffer, shows or removes the print image and moves the info block and
	 * type icon: top margins 50 and 38 dip with print, 20.67 and 8.67 dip without, while left
	 * margins stay 28.67 and 12.67 dip. The new params take only width and height from the current
	 * ones, because getLayoutParams is typed as plain LayoutParams, so each call fully replaces
	 * the margins.
	 */
	private void setPrintStatus(Boolean print, Boolean buffer) {
		if (!buffer) {
			if (!print) {
				// GONE rather than INVISIBLE, so the print image takes no space once the block
				// moves up.
				imageViewPrint1.setVisibility(View.GONE);
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(this.layoutInfos1.getLayoutParams());
			    marginParams.setMargins(dipToPx(28.67f),  dipToPx(20.67f), 0, 0);
			    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
			    this.layoutInfos1.setLayoutParams(layoutParams);
			  
			    ViewGroup.MarginLayoutParams marginParamsIcon = new ViewGroup.MarginLayoutParams(this.imageViewType1.getLayoutParams());
			    marginParamsIcon.setMargins(dipToPx(12.67f), dipToPx(8.67f), 0, 0);
			    RelativeLayout.LayoutParams layoutParamsIcon = new RelativeLayout.LayoutParams(marginParamsIcon);
			    this.imageViewType1.setLayoutParams(layoutParamsIcon);
			} else {
				imageViewPrint1.setVisibility(View.VISIBLE);
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(this.layoutInfos1.getLayoutParams());
			    marginParams.setMargins(dipToPx(28.67f),  dipToPx(50f), 0, 0);
			    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
			    this.layoutInfos1.setLayoutParams(layoutParams);
			    
			    ViewGroup.MarginLayoutParams marginParamsIcon = new ViewGroup.MarginLayoutParams(this.imageViewType1.getLayoutParams());
			    marginParamsIcon.setMargins(dipToPx(12.67f),  dipToPx(38f), 0, 0);
			    RelativeLayout.LayoutParams layoutParamsIcon = new RelativeLayout.LayoutParams(marginParamsIcon);
			    this.imageViewType1.setLayoutParams(layoutParamsIcon);
			}
		} else {
			if (!print) {
				imageViewPrint2.setVisibility(View.GONE);
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(this.layoutInfos2.getLayoutParams());
			    marginParams.setMargins(dipToPx(28.67f),  dipToPx(20.67f), 0, 0);
			    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
			    this.layoutInfos2.setLayoutParams(layoutParams);
			    
			    ViewGroup.MarginLayoutParams marginParamsIcon = new ViewGroup.MarginLayoutParams(this.imageViewType2.getLayoutParams());
			    marginParamsIcon.setMargins(dipToPx(12.67f),  dipToPx(8.67f), 0, 0);
			    RelativeLayout.LayoutParams layoutParamsIcon = new RelativeLayout.LayoutParams(marginParamsIcon);
			    this.imageViewType2.setLayoutParams(layoutParamsIcon);
			} else {
				imageViewPrint2.setVisibility(View.VISIBLE);
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(this.layoutInfos2.getLayoutParams());
			    marginParams.setMargins(dipToPx(28.67f),  dipToPx(50f), 0, 0);
			    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
			    this.layoutInfos2.setLayoutParams(layoutParams);
			    
			    ViewGroup.MarginLayoutParams marginParamsIcon = new ViewGroup.MarginLayoutParams(this.imageViewType2.getLayoutParams());
			    marginParamsIcon.setMargins(dipToPx(12.67f),  dipToPx(38f), 0, 0);
			    RelativeLayout.LayoutParams layoutParamsIcon = new RelativeLayout.LayoutParams(marginParamsIcon);
			    this.imageViewType2.setLayoutParams(layoutParamsIcon);
			}
		}
	}
	
	/**
	 * Reports the coupon at locationPrev, or at the shared current index when -1, if it stayed
	 * longer than MIN_MILLIS_AS_STAY, then restarts the timer either way; it always returns true.
	 * Example: seen from 10,000 ms and left at 13,500 ms gives 13,500 > 13,000, so a report goes
	 * out, while leaving at exactly 13,000 ms sends nothing.
	 */
	private boolean sendCouponStayStatus(int locationPrev) {
		//Check previous coupon's stay duration
		List<Coupon> list = CouponListActivity.couponList;
		int location = CouponListActivity.couponIndex;
		if (-1 == locationPrev) {
			locationPrev = location;
		}
		
		long timeCurr = System.currentTimeMillis();
		if (timeCurr > timeLastSpot + MIN_MILLIS_AS_STAY) {
			// Stay more than threshold time
			Coupon couponPrev = list.get(locationPrev);
			// The report is a JSON body with the coupon id and store, posted by
			// ReportOnClickCouponAsyncTask, whose reply is ignored.
			try {
				JSONObject object = new JSONObject();
				object.put("cid", couponPrev.getID());
				object.put("store", couponPrev.getStoreName());
				object.put("city", "");
				//Sending coupon id to server now
				new ReportOnClickCouponAsyncTask().execute(NetConfig.apiCouponOnClick, object.toString());
				String str = "coupon stay, ID:" + couponPrev.getID();
				Log.v("shawn", str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reset outside the if, so a short visit also restarts the clock for the next coupon.
		timeLastSpot = timeCurr;
		return true;
	}
	
	/**
	 * A left fling (finger moving left by more than 50 px) goes to the next coupon, wrapping from
	 * the last to 0; a right fling goes to the previous one, wrapping from 0 to the last. With 3
	 * coupons at index 2, a left fling gives 0. Lists of 0 or 1 coupon ignore flings. The shared
	 * index is written before setCouponInfo, which reads it.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		List<Coupon> list = CouponListActivity.couponList;
		int location = CouponListActivity.couponIndex;
		int locationPrev = location;

		if (list.size() > 1) {
			if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {  
					if (location < (list.size() - 1)) { 
						   location++;
					} else {
						location = 0;
					}
					CouponListActivity.couponIndex = location;
					
					couponCurr = list.get(location);
					// The flag flips before the refill so the hidden page is filled, and the
					// flipper then animates to it; FetchImage targets the same page's image view
					// through !showBuffer.
					showBuffer = !showBuffer;
					setCouponInfo();
					FetchImage(!showBuffer);
					flipper.setInAnimation(AnimationUtils.loadAnimation(this,  R.anim.push_left_in));  
		            flipper.setOutAnimation(AnimationUtils.loadAnimation(this,  R.anim.push_left_out));  
		            flipper.showNext();  
			} else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE   
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {  
				if (location > 0) {
					location--;
				} else {
					location = list.size() - 1;
				}
				CouponListActivity.couponIndex = location;
				
				couponCurr = list.get(location);
				showBuffer = !showBuffer;
				setCouponInfo();
				FetchImage(!showBuffer);
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,  R.anim.push_right_in));  
	            flipper.setOutAnimation(AnimationUtils.loadAnimation(this,  R.anim.push_right_out));  
	            flipper.showPrevious();  
			}
				
			// locationPrev is passed explicitly because the shared index already points at the new
			// coupon; a fling that matched neither direction leaves location unchanged and reports
			// nothing.
			if (location != locationPrev) {
				sendCouponStayStatus(locationPrev);
			}
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Scales the image to fit the screen width and the height left below the info block and 46 raw
	 * pixels (not passed through dipToPx), keeping aspect ratio, and moves the recommend badge to
	 * the image's top-left corner. Returns null for a null source or an index other than 1 or 2.
	 */
	private Bitmap GetFitSizeImage(Bitmap srcImage, int layoutIndex) {
		if (null == srcImage) { 
			return null;
		}
		Bitmap bmDst;
		int src_w = srcImage.getWidth();  
		int src_h = srcImage.getHeight();

		RelativeLayout layout;
		switch (layoutIndex) {
		case 1:
			layout = (RelativeLayout)findViewById(R.id.textInfosLayout1);
			break;
		case 2:
			layout = (RelativeLayout)findViewById(R.id.textInfosLayout2);
			break;
		default:
			return null;
		}
		// Measuring with spec 0 (unspecified mode, size 0) gives the block's wanted height even
		// before layout has run.
		layout.measure(0, 0);
		final int layoutHeight = 46;
		// The 46 is added as raw pixels, not through dipToPx, so its share of the screen shrinks
		// on denser displays.
		int topControlsHeight = layout.getMeasuredHeight() + layoutHeight; // Status bar + this control
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int imageContainWidth = dm.widthPixels;
		int imageContainHeight = dm.heightPixels - topControlsHeight;
		
		int left = 0;  
		int top = 0;  

		float imageFinalHeight;
		float imageFinalWidth;
		// Compares aspect ratios: an image taller than the container fits its height and is
		// centred across, otherwise it fits the width. Example: container 480×600 (ratio 1.25) and
		// source 300×600 (ratio 2) give height 600 and width 300, and at density 1.5 left = (480 +
		// 40 − 300) / 2 = 110.
		if (((float)src_h / src_w) > ((float)imageContainHeight / imageContainWidth)) {
			imageFinalHeight = imageContainHeight;
			imageFinalWidth = (imageFinalHeight / src_h) * src_w;
			left = (int) ((imageContainWidth + dipToPx(26.67f) - imageFinalWidth) / 2);
			top = 0;
		} else {
			imageFinalWidth = imageContainWidth;
			imageFinalHeight = (imageFinalWidth / src_w) * src_h;
			final int offsetY = 40;
			// Example: source 600×300 in a 480×600 container scales to 480×240, and at density 1.5
			// top = (600 − 60 − 240) / 2 = 150; top turns negative when the scaled height exceeds
			// the container height less 40 dip.
			top = (int)((imageContainHeight - dipToPx(offsetY) - imageFinalHeight) / 2);
			left = 0;
		}
		//Icon line
		switch (layoutIndex) {
		// The recommend badge gets the computed left and top, placing it at the scaled image's
		// corner on the page being filled.
		case 1:
			ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(this.imageViewRec1.getLayoutParams());
		    marginParams.setMargins(left, top, 0, 0);
		    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
		    this.imageViewRec1.setLayoutParams(layoutParams);
			break;
		case 2:
			marginParams = new ViewGroup.MarginLayoutParams(this.imageViewRec2.getLayoutParams());
		    marginParams.setMargins(left, top, 0, 0);
		    layoutParams = new RelativeLayout.LayoutParams(marginParams);
		    this.imageViewRec2.setLayoutParams(layoutParams);
			break;
		default:
			return null;
		}
		
		// Sizes are truncated to whole pixels, and filtering is on for a smoother scale.
		bmDst = Bitmap.createScaledBitmap(srcImage, (int) imageFinalWidth, (int) imageFinalHeight, true);
		return bmDst;
	}
	
	/**
	 * Returns true when the current coupon already holds its icon, and nothing is fetched.
	 * Otherwise it starts an async load of the coupon's image URL into page 1 when index is true
	 * or page 2 when false, and returns false at once.
	 */
	public boolean FetchImage(boolean index) {  
		Bitmap bm = couponCurr.getIcon();
		if (null == bm) {  //Retrive network image 
			String imageUrl = couponCurr.getImgUrl().toString();
			String imageId = couponCurr.getID();
			ImageView iv;
			if (index) {
				iv = imageViewImg1; 
			} else {
				iv = imageViewImg2;
			}
			imageLoader.loadDrawable(imageUrl, imageId, false, iv, null,
					new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap imageDrawable, String imageUrl, String imageId, ImageView iv, ProgressBar pb) {
							// The URL is compared against couponCurr when the image arrives, so an
							// image for a coupon already flung past is dropped.
							if (!imageUrl.equals(couponCurr.getImgUrl()
									.toString())) {
								return; // The image is not of current coupon, give up!							
							} else {
								try {
									URL url = new URL(imageUrl);
									Coupon tmpCoupon = new Coupon();
									tmpCoupon.setImgOriUrl(url);
									tmpCoupon.setID(imageId);
									tmpCoupon.setIcon(imageDrawable);

									// With storage available nothing is set here; setCouponInfo on
									// the next step redraws the page that showBuffer points at
									// now, from the coupon's own icon or thumbnail.
									if (!storageAvailable) {//Can not store file to sdcard, set directly
										iv.setImageBitmap(imageDrawable);									
									}
									setCouponInfo();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
							}
						}
					});
			return false;  
		} else {
		    return true;  
		}
	}

	/** Distance of the first pointer from the given point */  
	private float spacing(MotionEvent event, PointF p) {  
	    // Only pointer 0 is used; for example, a start at (0,0) and a pointer at (6,8) give a
	    // distance of 10.
	    float x = event.getX(0) - p.x;  
	    float y = event.getY(0) - p.y;  
	    return FloatMath.sqrt(x * x + y * y);  
	} 
	
	/**
	 * Runs for every touch before any view sees it: a press sets DOWN and records its point, a
	 * move more than 10 px away cancels to NONE, and a release while still DOWN marks IMGCLICK for
	 * the image listeners that get the same release next. Every event also goes to the gesture
	 * detector before normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		Log.v("dispatch",String.valueOf(mode)+" -- "+String.valueOf(ev.getAction()));
		int action=ev.getAction();
		// Masking removes the pointer index bits, so the DOWN, UP and MOVE cases match even when
		// those bits are set.
		int uniAction=action&MotionEvent.ACTION_MASK;
        switch(uniAction)
        {	       
	        case MotionEvent.ACTION_DOWN :

	        mode = DOWN ;
	        start.set(ev.getX(), ev.getY());        
	        break;  
	
	        case MotionEvent.ACTION_UP:
	        if (mode == DOWN)
	        mode=IMGCLICK;
	        else
	        mode=NONE;
	        break;
	                
	        case MotionEvent.ACTION_MOVE:
	        if (mode==DOWN)  
	        { 
	            dist = spacing(ev,start);     
	            // Strictly more than 10: a move of 6 across and 8 down, exactly 10 px, still
	            // counts as a tap.
	            if (dist>10f)
	            {
	            mode = NONE;
	            }
	        }
        }
        mGestureDetector.onTouchEvent(ev);  
	    return super.dispatchTouchEvent(ev);
	}
	

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Touches on the detail list layout go to the gesture detector, and its answer is returned as
	 * whether the event was consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {  
		Log.v("wenzw", "fling"+String.valueOf(event.getAction()));
            return mGestureDetector.onTouchEvent(event);  
	} 
	
	/**
	 * Posts params[1] to the URL in params[0] in the background and ignores the reply; it always
	 * yields 0 and does nothing afterwards.
	 */
	public class ReportOnClickCouponAsyncTask extends
	AsyncTask<String, Integer, Integer> {
	@Override
	protected Integer doInBackground(String... params) {
			HttpManager.CallAPI(params[0], params[1]);
			return 0;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}
	
	@Override
	protected void onPostExecute(Integer object) {
	
	}
	
	}
	
}
