/*
 * Shows the bitmap held by CouponApp full screen, and lets the user pan it with one finger and
 * pinch-zoom it with two by editing the ImageView's image matrix. onCreate fits the bitmap to the
 * screen once. On each move, onTouch rebuilds mMatrix from mSavedMatrix, a snapshot taken when the
 * gesture starts, so changes do not pile up from event to event. The mode field carries the
 * gesture state between touch events. The imgPoint and imgCurr sizes track the image so a pinch
 * cannot push the shorter side below minLength.
 */
package com.ralririo.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class ImageDisplayActivity extends Activity implements View.OnTouchListener {
	private ImageView iv;
	private Matrix mMatrix = new Matrix();
    private Matrix mSavedMatrix = new Matrix();
    private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;
	private float newDist;
	private int mode = NONE;
	static final int NONE = 0;	//初始状态 
	static final int DRAG = 1;	//拖动
	static final int ZOOM = 2;	//缩放
	/**
	 * Lower bound for the tracked image side during a pinch; zooming out stops when that side
	 * reaches this many pixels.
	 */
	final private float minLength = 150;
	int screenWidth;	//屏幕宽
	int screenHeight;	//屏幕高

	/**
	 * Bitmap width divided by height, used to recompute one side after the other is clamped; an
	 * 800x400 bitmap gives 2.
	 */
	private float imgScale = 1;	//缩放比例
	/**
	 * The imgPoint sizes are snapshots taken when the second finger goes down, because each pinch
	 * scale is measured from the gesture start, not from the previous move.
	 */
	private float imgPointWidth = 1;	//按下手指时的图片宽
	private float imgPointHeight = 1;	//按下手指时的图片高
	private float imgCurrWidth = 1;		//当前图片宽
	private float imgCurrHeight = 1;	//当前图片高
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); //去除状态栏
		

		setContentView(R.layout.image_display);
		CouponApp cApp = (CouponApp)getApplication();
		 iv = (ImageView) findViewById(R.id.iv_imgdisplay);  
		Bitmap bmp = cApp.getmCurmap();
	    iv.setImageBitmap(bmp); 
	    iv.setOnTouchListener(this); 
	    //屏幕宽、高
	    Display display = getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		//图片初始宽、高
		float imgWidth = bmp.getWidth();
		float imgHeight = bmp.getHeight();
		imgPointWidth = imgWidth;
    	imgPointHeight = imgHeight;
    	imgCurrWidth = imgWidth;
		imgCurrHeight = imgHeight;
		imgScale = imgWidth/imgHeight;
		
		 // 获取屏幕分辨率
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 以屏幕宽、高作为图片容器的宽、高
        float imageContainWidth = dm.widthPixels;
        float imageContainHeight = dm.heightPixels;
		//图片初始不能超出屏幕
        if((imgWidth/imgHeight) > (imageContainWidth/imageContainHeight))
        {
        	float ss = imageContainWidth/imgWidth;
        	float h1 =  imgHeight*ss;
        	float hnum = (imageContainHeight - h1)/2;
        	mMatrix.postScale(ss, ss);	//按屏幕宽缩放
        	mMatrix.postTranslate(0, hnum);	//垂直居中
		}
		else
		{
			float ss = imageContainHeight/imgHeight;
			mMatrix.postScale(ss, ss);	//按屏幕高缩放
		}
	    iv.setImageMatrix(mMatrix);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	 @SuppressLint("FloatMath")
		private float spacing(MotionEvent event) {
		  float x = event.getX(0) - event.getX(1);
		  float y = event.getY(0) - event.getY(1);
		  // Distance between the first two pointers; a pinch needs at least two pointers in the
		  // event.
		  return FloatMath.sqrt(x * x + y * y);
		 }
	 private void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			// Midpoint of the two fingers, used as the fixed pivot for the pinch scale.
			point.set(x / 2, y / 2);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			 ImageView view = (ImageView) v;
		        // Masking removes the pointer-index bits, so a second or later finger going down
		        // or up still matches ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        	// 单点按下
		        case MotionEvent.ACTION_DOWN:
		        	// Reads the matrix the view currently shows, then stores it as the base that
		        	// every later MOVE restarts from.
		        	mMatrix.set(view.getImageMatrix());
		        	mSavedMatrix.set(mMatrix);
		        	start.set(event.getX(), event.getY());
		        	mode = DRAG;
		        	break;
		        	// 双点按下
		        case MotionEvent.ACTION_POINTER_DOWN:
		        	oldDist = spacing(event);
		        	// Spacing of 10 px or less is ignored, because a tiny oldDist would make
		        	// newDist/oldDist jump; the gesture then stays in DRAG.
		        	if (oldDist > 10f) {
		        		mSavedMatrix.set(mMatrix);
		        		midPoint(mid, event);
		        		mode = ZOOM;
		        		imgPointWidth = imgCurrWidth;
		        		imgPointHeight = imgCurrHeight;
		        		}	
		        	break;
		        	// 单点抬起
		        case MotionEvent.ACTION_UP:
		        	// 双点抬起
		        case MotionEvent.ACTION_POINTER_UP:
		        	// Lifting any finger ends the gesture, so the finger still down does not drag
		        	// again until a new ACTION_DOWN.
		        	mode = NONE;
		        	break;
		        	// 单点拖动
		        case MotionEvent.ACTION_MOVE:
		          if (mode == DRAG) {
		        	  mMatrix.set(mSavedMatrix);
		        	  // The offset is the total distance from the down point, applied to the saved
		        	  // matrix rather than added to the last frame.
		        	  mMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix  of points
		          }
		          // 双点缩放
		          else if (mode == ZOOM) {
		        	  newDist = spacing(event);
		        	  if (newDist > 10f) {
		        		  mMatrix.set(mSavedMatrix);
		        		  // Scale is relative to the finger spacing at gesture start; spacing
		        		  // going from 200 to 300 gives 1.5.
		        		  float scale = newDist/oldDist;
		        		  //缩放后图片大小小于某一值时，以某一值、固定比例缩放图片，当前图片大小变化
		        		  if((imgPointWidth*scale) < minLength && imgPointWidth <= imgPointHeight)
		        		  {
		        			  // When width is the shorter side and would drop below minLength, the
		        			  // factor is fixed so the width lands exactly on 150; for example,
		        			  // width 300 with scale 0.4 would give 120, so the factor becomes
		        			  // 0.5.
		        			  mMatrix.postScale(minLength/imgPointWidth, minLength/imgPointWidth,mid.x,mid.y);
		        			  imgCurrWidth = minLength;
		        			  imgCurrHeight = imgCurrWidth/imgScale;
		        		  }
		        		  else if((imgPointHeight*scale) < minLength)
		        		  {
		        				 // Same clamp for the height, reached when height is the shorter
		        				 // side or width passes its check.
		        				 mMatrix.postScale(minLength/imgPointHeight, minLength/imgPointHeight,mid.x,mid.y);
		        				 imgCurrHeight = minLength;
			        			  imgCurrWidth = imgCurrHeight*imgScale;	
		        		  }
		        		  else
		        		  {
		        			  Log.v("zhenwei", "scale:"+String.valueOf(scale)+" mid:("+String.valueOf(mid.x)+","+String.valueOf(mid.y)+")");
			        		  mMatrix.postScale(scale, scale,mid.x,mid.y);
			        		  // Without a clamp, the tracked sizes follow the pinch directly from
			        		  // the gesture-start snapshot.
			        		  imgCurrWidth = imgPointWidth*scale;
			        		  imgCurrHeight = imgPointHeight*scale;
		        		  }
		        	  }
		          }
		          break;
		          
		        }

		        // The matrix is applied after every event, and returning true keeps the rest of
		        // the gesture coming to this listener.
		        view.setImageMatrix(mMatrix);
		        return true;  
		}

}
