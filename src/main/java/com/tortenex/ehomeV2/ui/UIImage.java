/*
 * Draws an optional background colour plus one bitmap picked from a list of resource IDs, cycling
 * through the list as an animation. One static Timer ticks every 500 ms and bumps the shared
 * AniIndex. On each tick, every registered view with more than one resource posts invalidate to
 * the UI thread. onDraw then shows frame AniIndex modulo the frame count, so all such views step
 * together. Bitmaps are loaded lazily in onDraw at the size of the view inset by the padding, and
 * released on resize, state save, detach and image change, with mDrawLock guarding the list
 * between these paths.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UIImage extends View implements IEHomeV2UI {

	private StkLog Log = new StkLog("UIImage");
	private Context mContext;
	private UITools mUITools;
	private Rect mRectView;
	private Rect mRectIcon;

	// 設定用變數
	private Paint mBkgdPaint;
	private Paint mBkgdColorPaint;
	private int mBkgdColor;
	/**
	 * Decoded frames, parallel to mBkgdResIdArray; an empty list means nothing is loaded yet.
	 */
	private ArrayList<Bitmap> mBkgdArray = new ArrayList<>();
	private ArrayList<Integer> mBkgdResIdArray = new ArrayList<>();
	private StretchMode mBkgdStrethMode;
	private float mRectPadding;

	private Object mDrawLock = new Object();

	public UIImage(Context context) {
		super(context); 


		mContext = context;

		// Registers with the list walked by the static timer; onDetachedFromWindow removes it and
		// onAttachedToWindow adds it again.
		synchronized (ImgList) {
			ImgList.add(this);
		}

		initView(context);
	}
	public UIImage(Context context, AttributeSet attrs) {  
        super(context, attrs);

		mContext = context;

		synchronized (ImgList) {
			ImgList.add(this);
		}

        initView(context);

		// Attribute indices read below: 1 background colour, 0 resource id (-1 when unset), 3
		// stretch mode defaulting to Fill, 2 padding. In edit mode the colour stays 0, which
		// onDraw treats as no background.
		TypedArray taArr = context.obtainStyledAttributes(attrs, R.styleable.UIImage);
		try {  
			// 背景色
			if (isInEditMode())
				mBkgdColor = 0;
			else
				mBkgdColor = taArr.getColor(1, 0); 

			// 背景與前景圖示
			mBkgdResIdArray = new ArrayList<>();
			mBkgdResIdArray.add(taArr.getResourceId(0, -1));
			mBkgdStrethMode = StretchMode.valueOf(taArr.getInt(3, StretchMode.Fill.toInt()));

			// 與邊緣的內距
			mRectPadding = taArr.getDimension(2, 0);

			// 背景與前景圖
			mBkgdArray = new ArrayList<>();

        } catch (Exception e) {  
        	Log.e(e);
        } finally {  
        	taArr.recycle();  
        }
	}

	private void initView(Context context) {

	    mUITools = new UITools(getContext(), true);

		mBkgdPaint = new Paint();
		mBkgdPaint.setAntiAlias(true);

		mBkgdColorPaint = new Paint();
		mBkgdColorPaint.setAntiAlias(true);
	}

	/**
	 * Views the timer walks; it is always accessed under its own lock, since both the timer thread
	 * and the UI thread touch it.
	 */
	private static ArrayList<UIImage> ImgList = new ArrayList<>();
	/**
	 * Tick count shared by all instances; only the timer increments it.
	 */
	private static long AniIndex;
	static {
	   Timer timer = new Timer();
	   TimerTask tTask = new TimerTask() {  

	       @Override  
	       public void run() {  
	    	   synchronized (ImgList) {
	    		   AniIndex ++;
					for (UIImage item : ImgList) {
						item.checkBkgdAnimation();
					}
				}
	       }  
	   };  
  
		timer.schedule(tTask, 0, 500);  
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Attached again after a detach, the view joins the timer's list again.
		synchronized (ImgList) {
			if (!ImgList.contains(this)) ImgList.add(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		synchronized (ImgList) {
			ImgList.remove(this);
		}

		// Emptied so that the next onDraw after reattaching reloads the frames.
		mBkgdArray.clear();

	    mUITools.onlyReleaseImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRectView = new Rect(0, 0, w, h);
		mRectIcon = new Rect(0, 0, w, h);
		// The icon area is the view shrunk by the padding on every side; a 100x60 view with
		// padding 10 gives 80x40.
		mRectIcon.inset((int)mRectPadding, (int)mRectPadding);
		releaseBitmap();
		loadBitmap();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		releaseBitmap();

		return super.onSaveInstanceState();
	}

	@Override
	public void releaseBitmap() {
		synchronized (mDrawLock) {
	        try {
	        	for (Bitmap bitmap : mBkgdArray) {
		            mUITools.Bmp.recycle(bitmap);
				}
				mBkgdArray.clear();
	        } catch (Exception e) {
	            Log.e(e);
	        }
		}
	}

	@Override
	public void loadBitmap() {
		synchronized (mDrawLock) {
			// Frames already loaded are kept; releaseBitmap must run first to reload them at a new
			// size.
			if (mBkgdArray.size() > 0) return;

			for (Integer resId : mBkgdResIdArray) {
				// An unset resource id (-1) leaves the list empty, so only the colour is drawn.
				if (resId == -1) {
					releaseBitmap();
					break;
				}

				mBkgdArray.add(mUITools.Bmp.load(this, resId.intValue(), mRectIcon.width(), mRectIcon.height(), mBkgdStrethMode));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		loadBitmap();

		// A colour of 0 means no fill.
		if (mBkgdColor != 0) {
			mBkgdColorPaint.setColor(mBkgdColor);
			canvas.drawRect(mRectView, mBkgdColorPaint);
		}

		int aniIdx = 0;
		if (mBkgdArray.size() > 0) {
			// Example: with three frames and AniIndex 7, frame 1 is shown. With no frames, aniIdx
			// stays 0 and the check below skips drawing.
			aniIdx = (int)(AniIndex % mBkgdArray.size());
		}
		if (aniIdx < mBkgdArray.size()) {
			Bitmap bkgd = mBkgdArray.get(aniIdx);
			mUITools.Gui.drawCenterImg(canvas, mBkgdPaint, mRectIcon, bkgd);
		}		
	}
	
	
	private void checkBkgdAnimation() {
		// Single-image views are never redrawn by the timer. This runs on the timer thread, so the
		// redraw is posted to the UI thread; the context must be a UIActivity.
		if (mBkgdResIdArray == null || mBkgdResIdArray.size() <= 1) return;
		((UIActivity) mContext).runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	invalidate();
		    }
		});
	}

	public void setImage(StretchMode mode, int... resIds) {

		synchronized (mDrawLock) {
			// The same mode and the same ids in the same order leave everything as it is, with no
			// reload.
			if (mBkgdStrethMode == mode && resIds.length == mBkgdResIdArray.size()) {
				boolean isSame = true;
				int aniIdx = 0;
				for (int resId : resIds) {
					if (resId != mBkgdResIdArray.get(aniIdx)) {
						isSame = false;
						break;
					}
					aniIdx ++;
				}
				if (isSame) return;
			}
			// Frames are decoded again at the next onDraw.
			releaseBitmap();
			mBkgdStrethMode = mode;
			mBkgdResIdArray.clear();
			for (int resId : resIds) {
				mBkgdResIdArray.add(resId);
			}
		}

		invalidate();
	}

	public void setBackground(int bkgdColor) {
		if (mBkgdColor == bkgdColor) return;

		mBkgdColor = bkgdColor;
		invalidate();
	}

	public int getDisplayHeight() {
		// mRectView exists only after the first onSizeChanged.
		return mRectView.height();
	}
}
