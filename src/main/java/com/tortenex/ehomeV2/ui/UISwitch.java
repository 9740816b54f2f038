/*
 * Draws a custom on/off toggle on top of a Button whose own text and background are made
 * transparent. A finger release flips mIsOn and notifies an IOnSwitchChangedListener.
 * calThumbAndTextRect works out where the thumb circle and the on/off label go, and onDraw paints
 * the track, thumb, press overlay and label from those rectangles. The rectangles only exist after
 * onSizeChanged, and mLock keeps resizing, drawing and the touch toggle from interleaving.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

public class UISwitch extends Button implements IEHomeV2UI {
	public interface IOnSwitchChangedListener {
		void onChanged(boolean isOn);
	}

	private Object mLock = new Object();
	private Context mContext;
	private boolean mIsOn = false;
	/**
	 * True between a down event and the next up or cancel; while it is set, onDraw adds a
	 * half-transparent overlay.
	 */
	private boolean mTouchDown;
	private int mOnePx;
	private Rect mRectView;
	private Rect mRectThumb;
	private Rect mRectInside;
	private Rect mRectText;
	private RectF mRectFView;
	private RectF mRectFShadowView;
	private int mTitleColor;
	private int mNormalColor;
	private int mGrayColor;
	private Paint mNormalPaint;
	private Paint mBorderPaint;
	private IOnSwitchChangedListener mOnSwitchChangedListener = null;
	private UITools mUITools;
	//----------------------------------------------------------------------
	public UISwitch(Context context) {
		super(context);
		initView(context);
	}
	
	public UISwitch(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);		
	}
	
	private void initView(Context context) {
		mContext = context;
		
		if (context instanceof UIActivity) {
			mUITools = ((UIActivity)getContext())._uiTools;
		} else {
			mUITools = new UITools(getContext(), true);
		}		 
		
		// One density-independent pixel in screen pixels, used as the stroke width and as the unit
		// for the gaps around the thumb.
		mOnePx = mUITools.DpToPx(1);
		
		// A color of 0 is fully transparent, so the Button's own text and background vanish and
		// only onDraw's painting shows.
		setTextColor(0);
		setBackgroundColor(0);
		
		mNormalPaint = new Paint();
		mNormalPaint.setAntiAlias(true);
		
		mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStrokeWidth(mOnePx);
		
		mNormalColor = 0;
		mTitleColor  = mContext.getResources().getColor(R.color.title_bkgd);
		mGrayColor   = 0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Returns unchanged until onSizeChanged has set mRectView, so setOn before layout only stores
	 * the state. Example with a 100x40 view and mOnePx 2: thumbSize is 36. When on, the thumb
	 * spans x 60..96 and the label takes the inside area left of 60. When off, the thumb spans x
	 * 4..40 and the label takes the inside area right of 40.
	 */
	protected void calThumbAndTextRect() {
		if (mRectView == null) {
			return;
		}
		
		if (mUITools == null) {
			return;
		}
		
		int thumbSize = mRectView.height() - mOnePx * 2;
		
		mRectThumb = new Rect(mRectView);
		mRectText  = new Rect(mRectInside);
		if (mIsOn) {
			mRectThumb.left = mRectThumb.right - (thumbSize + mOnePx * 2);
			mRectText.right = mRectThumb.left;
			mRectThumb.top += mOnePx * 2;
			mRectThumb.right -= mOnePx * 2;
			mRectThumb.bottom -= mOnePx * 2;
		}
		else {
			mRectThumb.right = mRectThumb.left + thumbSize + mOnePx * 2;
			mRectText.left	 = mRectThumb.right;
			mRectThumb.intersect(1, 1, 0, 1);
			mRectThumb.left += mOnePx * 2;
			mRectThumb.top += mOnePx * 2;
			mRectThumb.bottom -= mOnePx * 2;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		synchronized (mLock) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Every rectangle is rebuilt from the new size. mRectInside, the view inset by 3 dp on
			// each side, bounds the label and must exist before calThumbAndTextRect copies it.
			mRectView = new Rect(0, 0, w, h);
			mRectFView = new RectF(0, 0, w, h);
			mRectFShadowView = new RectF(0, 0, w - mOnePx, h - mOnePx);
			
			int inset = mUITools.DpToPx(3);
			mRectInside = new Rect(mRectView);
			mRectInside.inset(inset, inset);
			
			calThumbAndTextRect();
			releaseBitmap();
			loadBitmap();
		}
	}
	
	public Parcelable onSaveInstanceState(){
		releaseBitmap();
		return super.onSaveInstanceState();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return super.onTouchEvent(event);
		}

		int action = event.getAction();
		final boolean isDown = (action == MotionEvent.ACTION_DOWN);
		final boolean isUpOrCancel = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);

		if (!mTouchDown && isDown) {
			mTouchDown = true;
			invalidate();
		}
		else if (isUpOrCancel) {
			mTouchDown = false;
			// Only a release toggles; a cancel just clears the press. The toggle and the listener
			// call happen before super.onTouchEvent, so a click listener on the Button reads the
			// new state from isOn().
			if (action == MotionEvent.ACTION_UP) {
				synchronized (mLock) {
					mIsOn = !mIsOn;
					calThumbAndTextRect();
					if (mOnSwitchChangedListener != null) {
						mOnSwitchChangedListener.onChanged(mIsOn);
					}
				}
			}
			invalidate();
		}

		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (mLock) {
			super.onDraw(canvas);
			loadBitmap();
			
			if (!isEnabled()) {
				mNormalPaint.setColor(Color.parseColor("#A0A0A0"));
			}
			else{
				mNormalPaint.setColor(Color.parseColor(mIsOn ? "#46b360" : "#ea443d"));
			}
			
			// A corner radius of half the height rounds both ends into semicircles; the track
			// color depends on the enabled flag and the on/off state.
			canvas.drawRoundRect(mRectFView, mRectFView.height() * 0.5f, mRectFView.height() * 0.5f, mNormalPaint);
			
			mNormalPaint.setColor(Color.WHITE);
			canvas.drawCircle(mRectThumb.centerX(), mRectThumb.centerY(), mRectThumb.width() * 0.5f, mNormalPaint);
			if (mTouchDown) {
				mNormalPaint.setColor(Color.argb(128, 255, 255, 0));
				canvas.drawRoundRect(mRectFView, mRectFView.height() * 0.5f, mRectFView.height() * 0.5f, mNormalPaint);
			}
		
			int resId = mIsOn ? R.string.app_global_on : R.string.app_global_off;
			// The on or off string is centered in mRectText, the side of the track not covered by
			// the thumb, at 95% of that area's height.
			mUITools.Gui.drawCenterText(canvas, mRectText, Color.WHITE, mRectText.height()  * 0.95f, false, resId);
		}
	}
	
	@Override
	public void loadBitmap() {
	}
	
	@Override
	public void releaseBitmap() {
	}
	
	public boolean isOn() {
		return mIsOn;
	}
	
	/**
	 * Changes state without calling the IOnSwitchChangedListener, which only a touch release
	 * notifies; an unchanged value returns early without a redraw.
	 */
	public void setOn(boolean isOn) {
		if (mIsOn == isOn) {
			return;
		}
		
		mIsOn = isOn;
		calThumbAndTextRect();
		invalidate();
	}
	
	public void setOnSwitchChangedListener(IOnSwitchChangedListener listener) {
		mOnSwitchChangedListener = listener;
	}
	//----------------------------------------------------------------------
}
