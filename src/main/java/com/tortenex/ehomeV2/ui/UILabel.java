/*
 * A TextView that paints over its normal drawing: a rounded background fill, an optional bitmap
 * centred in the view, its own text string and a rounded border. The text is held in mText rather
 * than in the TextView text. It is sized as a share of the text area height and drawn through
 * UITools with one of three alignments. The background bitmap is decoded lazily in onDraw at the
 * text area size, and dropped on resize, state save or a new resource. UITools comes from the
 * hosting UIActivity when there is one.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

public class UILabel extends TextView implements IEHomeV2UI {

	private StkLog Log = new StkLog("UILabel");
    private UITools mUITools;
	private Rect mRectView;
	private Rect mRectText;
	private RectF mRectFView;

	// 設定用變數
	private Paint mNormalPaint;
	private Paint mBorderPaint;
	private int mBkgdColor;
	private float mBorderSize;
	private int mBorderColor;
	private Bitmap mBkgd;
	private int mBkgdResId;
	private String mText;
	private int mPaddingLeft;
	/**
	 * Pixels in 1 dp, used for the default corner radius.
	 */
	private int mOnePx;
	private int mTextAlign;	// 0:置中 1:靠左 其他:靠右
	private float mTextPercent = 0.4F;	// 文字相對高度的百分比, 預設0.4
	private float mCornerSize;
	private int mClrText;
	private StretchMode mBkgdStrethMode;
	private Paint mBmpPaint;

	public UILabel(Context context) {
		super(context);
		initView(context);
	}
	public UILabel(Context context, AttributeSet attrs) {  
        super(context, attrs);
        // initView must run before the attributes are read, since the corner default uses mOnePx.
        initView(context);

		TypedArray taArr = context.obtainStyledAttributes(attrs, R.styleable.UILabel);  
		try {  
			// 背景色與外框
			mBkgdColor = taArr.getColor(1, 0); 
			mBorderSize = taArr.getDimension(4, 0);
			mBorderColor = taArr.getColor(3, 0);

			// 背景圖
			mBkgdResId = taArr.getResourceId(0, -1);
			mBkgdStrethMode = StretchMode.valueOf(taArr.getInt(2, 0));
			mBkgd = null;

			// 文字單元
			mText = taArr.getString(8);
			mPaddingLeft = (int)taArr.getDimension(7, 0);
			mTextAlign = taArr.getInt(9, 0);
			mTextPercent = taArr.getFloat(11, 0.4F);
			mClrText = taArr.getColor(10, Color.BLACK);

			// 圓角設定
			mCornerSize = taArr.getDimension(5, (float)Math.floor(mOnePx * 6));

			String lang = getResources().getString(R.string.app_lang_name);
			// English text is drawn smaller: 0.4 becomes 0.34.
			if (lang.compareTo("en") == 0)
				mTextPercent *= 0.85F;
        } catch (Exception e) {  
            e.printStackTrace();
        } finally {  
            taArr.recycle();  
        }
	}

	private void initView(Context context) {

	    if (!(context instanceof UIActivity)) {
            mUITools = new UITools(getContext(), true);
        } else {
            mUITools = ((UIActivity) getContext())._uiTools;
        }
	    
        // Colour of the TextView's own text, drawn by super.onDraw, not of mText.
        setTextColor(Color.BLACK);
		setBackgroundColor(0);

		mNormalPaint = new Paint();
		mNormalPaint.setAntiAlias(true);

		mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Style.STROKE);
		mBorderPaint.setColor(Color.WHITE);

		mBmpPaint = new Paint();
		mBmpPaint.setAntiAlias(true);

		mClrText = Color.BLACK;

		mOnePx = mUITools.DpToPx(1.0F);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
	    mUITools.onlyReleaseImage();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRectView = new Rect(0, 0, w, h);
		mRectFView = new RectF(0, 0, w, h);
		// The text area skips the left padding; loadBitmap also uses its size for the bitmap.
		mRectText = new Rect(mPaddingLeft, 0, w, h);

		// Border width is applied here, so the attribute takes effect from the first layout.
		mBorderPaint.setStrokeWidth(mBorderSize);
		releaseBitmap();
		loadBitmap();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		releaseBitmap();

		return super.onSaveInstanceState();
	}

	@Override
	public void releaseBitmap() {
		if (mBkgd != null) {
	        mUITools.Bmp.recycle(mBkgd);
	        mBkgd = null;
		}
	}

	@Override
	public void loadBitmap() {
		if (mBkgd == null && mBkgdResId > 0)
			mBkgd = mUITools.Bmp.load(this, mBkgdResId, mRectText.width(), mRectText.height(), mBkgdStrethMode);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		loadBitmap();


		if (mBkgdColor != 0) {
			mNormalPaint.setColor(mBkgdColor);
			// A colour of 0 means no fill; the fill and the border share the corner radius.
			canvas.drawRoundRect(mRectFView, mCornerSize, mCornerSize, mNormalPaint);
		}

		if (mBkgd != null) {
			mUITools.Gui.drawCenterImg(canvas, mBmpPaint, mRectView, mBkgd);
		}


		if (mText != null && mText.length() > 0) {
			// Text size is the area height times mTextPercent: a 50 px area with 0.4 gives 20 px.
			if (mTextAlign == 0)
				mUITools.Gui.drawCenterText(canvas, mRectText, mClrText, mRectText.height() * mTextPercent, false, mText);
			else if (mTextAlign == 1)
				mUITools.Gui.drawLeftText(canvas, mRectText, mClrText, mRectText.height() * mTextPercent, false, mText);
			else
				mUITools.Gui.drawRightText(canvas, mRectText, mClrText, mRectText.height() * mTextPercent, false, mText);
		}

		// Drawn last so the border stays above the text and the image.
		if (mBorderSize > 0 && mBorderColor != 0) {
			mBorderPaint.setColor(mBorderColor);
			canvas.drawRoundRect(mRectFView, mCornerSize, mCornerSize, mBorderPaint);
		}
	}

	public void setDisplayText(int resId) {
		mText = getContext().getString(resId);
		invalidate();
	}

	public void setDisplayText(String displayText) {
		mText = displayText;
		invalidate();
	}

	public void setBackground(int backgroundResId) {
		mBkgdResId = backgroundResId;
		// Dropping the old bitmap makes the next onDraw load the new resource.
		releaseBitmap();
		invalidate();
	}

	public void setTextAlignToLeft() {
		mTextAlign = 1;
		invalidate();
	}

	public void setTextHeightPercent(float value) {
		// Capped at 1.0 so the text never exceeds the area height; there is no lower bound.
		mTextPercent = value > 1.0F ? 1.0F : value;
		invalidate();
	}

	public void setDisplayTextColor(int color) {
		mClrText = color;
		invalidate();
	}

	public void setBorderColor(int clrBorder) {
		mBorderColor = clrBorder;
		invalidate();
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		// Overridden so the colour is painted as the rounded fill in onDraw rather than as the
		// view's own background.
		mBkgdColor = backgroundColor;
		invalidate();
	}
}
