/*
 * Builds a title bar from the ib_title layout. Three UILabel children carry the bar color, and the
 * first one also shows the title. Optional left and right UIButtons appear only when a click
 * listener is given. The text and color setters forward to those labels, onMeasure fixes the
 * height at 50dp, and onSizeChanged loads a background bitmap sized to the view, which
 * onSaveInstanceState releases again. When Define.DEBUG is set, onDraw paints a centered banner
 * showing used memory, and DebugTask refreshes it once a second from a timer thread.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.tortenex.common.Define;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

import java.util.Timer;
import java.util.TimerTask;

public class UITitleView extends RelativeLayout implements IEHomeV2UI {

    // log
    private static StkLog Log = new StkLog("UITitleView");

    private UITools mUITools;

    private Context mContext;

    private Rect mRectDebug;
    private Paint mDebugPaint;
    private Timer mDebugTimer;
    /**
     * Written by DebugTask on the timer thread and read by onDraw on the UI thread.
     */
    private String mUsedMemory = "";

    private Paint mBkgdPaint;
    private Bitmap mBkgd;
    /**
     * White until the styled attributes or setBackgroundColor replace it; with the one-argument
     * constructor, initView's setBackgroundColor(0) leaves it at 0.
     */
    private int mBkgdColor = Color.parseColor("#FFFFFF");

    /**
     * measureWidth centers this string; the visible title itself is drawn by mLblBkgd1.
     */
    private String mText;
    private Point mTextPt;
    private Paint mTextPaint;
    private Rect mRectText;
    private int mAscent;
    private Rect mRectView;

    /**
     * All three labels always get the same color from mBkgdColor; only mLblBkgd1 receives the
     * title text.
     */
    private UILabel mLblBkgd1, mLblBkgd2, mLblBkgd3;

    public UITitleView(Context context) {
        super(context);
        initView(context);
    }

    public UITitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initView must run first because it looks up the labels that the attribute values are
        // applied to.
        initView(context);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UITitleView);
        try
        {
            // index 0: background color, index 1: title text
            mBkgdColor = ta.getColor(0, mBkgdColor);
            mLblBkgd1.setBackgroundColor(mBkgdColor);
            mLblBkgd2.setBackgroundColor(mBkgdColor);
            mLblBkgd3.setBackgroundColor(mBkgdColor);

            CharSequence text = ta.getString(1);
            if(text != null)
                mLblBkgd1.setDisplayText(text.toString());
        }
        catch (Exception ex)
        {
            // A failure while reading attributes keeps the defaults, and the finally block
            // recycles the TypedArray in every case.
            ex.printStackTrace();
        }
        finally
        {
            ta.recycle();
        }
    }

    private void initView(Context context) {
        mContext = context;
        // Helpers are requested so that Bmp and Gui exist for loadBitmap, releaseBitmap and the
        // debug drawing in onDraw.
        mUITools = new UITools(getContext(), true);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the inflated children are added under this layout, so lookups on
        // view find the labels and buttons.
        View view = inflater.inflate(R.layout.ib_title, this, true);

        // This runs the overridden setBackgroundColor while the labels are still null, so it only
        // sets mBkgdColor to 0 and leaves the layout's own background untouched.
        setBackgroundColor(0);

        mBkgdPaint = new Paint();
        mBkgdPaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        // 22dp converted to pixels, for example 44px at density 2.0.
        mTextPaint.setTextSize(mUITools.DpToPx(22.0f));
        mTextPaint.setColor(Color.WHITE);

        // The debug paint exists only under Define.DEBUG, the same flag that guards its use in
        // onDraw.
        if (Define.DEBUG) {
            mDebugPaint = new Paint();
            mDebugPaint.setAntiAlias(true);
            mDebugPaint.setColor(Color.GREEN);
            mDebugPaint.setAlpha(220);
        }

        mTextPt = new Point(0,0);

        mText = "";

        mLblBkgd1 = (UILabel)view.findViewById(R.id.lbl_bkgd1);
        mLblBkgd2 = (UILabel)view.findViewById(R.id.lbl_bkgd2);
        mLblBkgd3 = (UILabel)view.findViewById(R.id.lbl_bkgd3);
    }

    public void setText(String text)
    {
        mLblBkgd1.setDisplayText(text);
    }

    public void setText(int resId)
    {
        mLblBkgd1.setDisplayText(resId);
    }

    public void setTextSize(int sizeInDp)
    {
        mLblBkgd1.setTextSize(sizeInDp);
    }

    public void setTextColor(int color)
    {
        mLblBkgd1.setTextColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent pass measures the children first; the bar's own size is then replaced by the
        // values computed below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * Takes the spec size when EXACTLY; otherwise uses text width plus horizontal padding, capped
     * by AT_MOST. It also stores the centered text x: with result 300 and textWidth 100, mTextPt.x
     * is 100.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = 0;

        int textWidth = (int)mTextPaint.measureText(mText);
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
            result = textWidth + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        // top-left point
        mTextPt.x = (result - textWidth) / 2;

        return result;
    }

    /**
     * Height is always 50dp whatever the spec says. mTextPt.y is the baseline that vertically
     * centers the text: at density 1.0 with ascent -20 and descent 5, textHeight is 25 and y is
     * (50 - 25) / 2 + 20 = 32.
     */
    private int measureHeight(int measureSpec) {
        int result = mUITools.DpToPx(50.0f);

        mAscent = (int) mTextPaint.ascent();
        int textHeight = (int) (-mAscent + mTextPaint.descent());

        // top-left point
        mTextPt.y = (result - textHeight) / 2 - mAscent;

        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // loadBitmap sizes the bitmap from mRectView, and this is the only place it is set.
        mRectView = new Rect(0, 0, w, h);

        if (Define.DEBUG) {
            // The debug banner is 40% of the width, centered, and 20dp tall: for w = 1000, dw is
            // 400 and the rectangle spans 300 to 700.
            int dw = (int) (w * 0.4f);
            int tw = (int) ((w - dw) * 0.5f);
            mRectDebug = new Rect(tw, 0, 0, mUITools.DpToPx(20.0f));
            mRectDebug.right = mRectDebug.left + dw;
        }

        // loadBitmap returns early while mBkgd is set, so the old bitmap must be released first
        // for the new size to take effect.
        releaseBitmap();
        loadBitmap();

        // The text area is inset 70dp on each side and 5dp at the bottom.
        float offsetX = mUITools.DpToPx(70.0f);
        mRectText = new Rect(mRectView);
        mRectText.left += offsetX;
        mRectText.right -= offsetX;
        mRectText.bottom -= mUITools.DpToPx(5.0f);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stopping the timer ends the refresh posts; onDraw creates a new timer the next time it
        // draws in debug mode.
        if (mDebugTimer != null) {
            mDebugTimer.cancel();
            mDebugTimer = null;
        }

        // The bitmap is reloaded only when onSizeChanged runs again.
        releaseBitmap();

        return super.onSaveInstanceState();
    }

    @Override
    public void releaseBitmap() {
        // mBkgd is cleared even when no helper is available, so a later loadBitmap always loads a
        // fresh bitmap.
        if (mBkgd != null) {
            if (mUITools != null && mUITools.Bmp != null)
                mUITools.Bmp.recycle(mBkgd);
            mBkgd = null;
        }
    }

    @Override
    public void loadBitmap() {
        if (mBkgd != null)
            return;

        // The transparent drawable is stretched to fill the whole view.
        mBkgd = mUITools.Bmp.load(this, R.drawable.ehome_v2_transparent,
                mRectView.width(), mRectView.height(), StretchMode.Fill);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The timer starts lazily on the first debug draw and is skipped in the layout editor
        // preview; it is a daemon timer that fires every 1000ms after a 1000ms delay.
        if (Define.DEBUG && !isInEditMode()) {
            if (mDebugTimer == null) {
                mDebugTimer = new Timer(true);
                mDebugTimer.schedule(new DebugTask(), 1000, 1000);
            }

            canvas.drawRect(mRectDebug, mDebugPaint);
            mUITools.Gui.drawCenterText(canvas, mRectDebug, Color.BLACK,
                    mRectDebug.height() * 0.7f, false, mUsedMemory);
        }
    }

    public void setOnLeftButtonClickListener(int resId, OnClickListener listener) {
        UIButton btnLeft = (UIButton) findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(listener);
        // A null listener hides the button with GONE, so it takes no space in the layout.
        btnLeft.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    public void setOnRightButtonClickListener(int resId, OnClickListener listener) {
        UIButton btnRight = (UIButton) findViewById(R.id.btn_right);
        // The add and settings ids show an icon with the text cleared by -1; any other id is shown
        // as text with the background cleared by -1.
        if(resId == R.string.app_global_add)
        {
            btnRight.setDisplayText(-1);
            btnRight.setBackground(R.drawable.ehome_v2_icon_add);
        }
        else if(resId == R.string.app_global_settings)
        {
            btnRight.setDisplayText(-1);
            btnRight.setBackground(R.drawable.ehome_v2_icon_settings_white);
        }
        else
        {
            btnRight.setDisplayText(resId);
            btnRight.setBackground(-1);
        }
        btnRight.setOnClickListener(listener);
        btnRight.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color is stored so later code can read it; the null checks cover the call made from
        // initView before the labels are found.
        mBkgdColor = color;

        if(mLblBkgd1 != null)
            mLblBkgd1.setBackgroundColor(mBkgdColor);
        if(mLblBkgd2 != null)
            mLblBkgd2.setBackgroundColor(mBkgdColor);
        if(mLblBkgd3 != null)
            mLblBkgd3.setBackgroundColor(mBkgdColor);
    }

    /**
     * Runs on the timer thread and formats the memory figure, for example 12.345 becomes "12.35
     * mb". The repaint is posted to the UI thread because invalidate must be called there.
     */
    public class DebugTask extends TimerTask {
        private View rootView = null;

        @Override
        public void run() {
            if (rootView == null)
                rootView = UITitleView.this;

            mUsedMemory = String.format("%2.2f mb", Tools.getMemory(getContext()));
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }
}
