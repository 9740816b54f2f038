/*
 * Draws a rounded-rectangle button from layers: a fill colour, a pressed fill colour, a background
 * bitmap taken from a resource or a caller-supplied bitmap, an optional icon at the left, centred
 * text and a rounded border. onSizeChanged builds the rectangles and sets the border stroke, then
 * releases and reloads the bitmaps. onDraw calls loadBitmap too, so the setters only release
 * bitmaps and invalidate, and the next draw does the reload. mRectText is shared state: its left
 * edge starts at the left padding, moves right when an icon loads, and is reset when the icon is
 * released. Unlike UIBox, the pressed state is tracked whenever the button is enabled, listener or
 * not.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

public class UIButton extends Button implements IEHomeV2UI
{
    private static StkLog Log = new StkLog("UIButton");
    private UITools         mUITools;
    private int             mOnePx;
    private RectF           mRectFView;
    private RectF           mRectFShadowView;
    private RectF           mRectFBorder;
    private Rect            mRectView;
    private Rect            mRectIcon;
    private Rect            mRectText;
    
    /**
     * onDraw skips a fill colour of 0 instead of drawing it.
     */
    private int             mBkgdColor;
    private int             mBkgdPressColor;
    /**
     * A size of 0 or less skips the border in onDraw. The paint gets this stroke width only in
     * onSizeChanged.
     */
    private float           mBorderSize;
    private int             mBorderColor;
    
    private int             mBkgdResId;
    private int             mBkgdPressResId;
    private StretchMode     mBkgdStrethMode;
    private int             mIconResId;
    
    private boolean         mTouchDown;
    
    private Paint           mNormalPaint;
    private Paint           mBorderPaint;
    private Paint           mBmpPaint;
    
    private Bitmap          mBkgd;
    private Bitmap          mBkgdPress;
    private Bitmap          mIcon;
    /**
     * Caller-supplied bitmap from setBackground(Bitmap). loadBitmap checks it before mBkgdResId,
     * and releaseBitmap recycles only the scaled copy held in mBkgd, never this bitmap.
     */
    private Bitmap          mFromOutputBkgd;
    
    private String          mText;
    /**
     * Left edge of the text rect; releaseBitmap restores it after an icon has moved the edge.
     */
    private int             mPaddingLeft;
    private int             mTextColor = Color.WHITE;
    
    /**
     * Without attributes the border is two dp wide, while mBorderColor keeps its default of 0.
     */
    public UIButton(Context context)
    {
        super(context);
        initView(context);
        
        mBkgdColor       = context.getResources().getColor(R.color.ehome_v2_btn_normal);
        mBkgdPressColor  = context.getResources().getColor(R.color.ehome_v2_btn_press);
        mBorderSize      = mOnePx * 2;
        
        mBkgdResId       = -1;
        mBkgdPressResId  = -1;
        mBkgdStrethMode  = StretchMode.None;
        mBkgd            = null;
        mBkgdPress       = null;
        
        mIconResId       = -1;
        mIcon            = null;
        
        mText            = "";
        mPaddingLeft     = 0;
    }
    
    public UIButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
        
        // Indices: 0 background, 1 fill, 2 pressed background, 3 pressed fill, 4 stretch mode, 5
        // border colour, 6 border size (default four dp), 7 icon, 8 left padding, 9 text, 10 text
        // colour.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.UIButton);
        
        try
        {
            mBkgdColor      = styledAttrs.getColor(1, context.getResources().getColor(R.color.ehome_v2_btn_normal));
            mBkgdPressColor = styledAttrs.getColor(3, context.getResources().getColor(R.color.ehome_v2_btn_press));
            mBorderSize     = styledAttrs.getDimension(6, mOnePx * 4);
            mBorderColor    = styledAttrs.getColor(5, context.getResources().getColor(R.color.ehome_v2_btn_border));
            
            mBkgdResId      = styledAttrs.getResourceId(0, -1);
            mBkgdPressResId = styledAttrs.getResourceId(2, -1);
            mBkgdStrethMode = StretchMode.valueOf(styledAttrs.getInt(4, 0));
            mBkgd           = null;
            mBkgdPress      = null;
            
            mIconResId       = styledAttrs.getResourceId(7, -1);
            mIcon            = null;
            
            // This may leave mText null; onDraw checks for null before drawing text.
            mText            = styledAttrs.getString(9);
            mPaddingLeft     = (int) styledAttrs.getDimension(8, 0);
            
            mTextColor       = styledAttrs.getColor(10, Color.WHITE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            styledAttrs.recycle();
        }
    }

    private void initView(Context context)
    {
        mUITools = new UITools(getContext(), true);
        
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.TRANSPARENT);
        
        mOnePx = mUITools.DpToPx(1.0f);
        
        mNormalPaint = new Paint();
        mNormalPaint.setAntiAlias(true);
        
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeJoin(Paint.Join.ROUND);
        
        mBmpPaint = new Paint();
        mBmpPaint.setAntiAlias(true);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        mRectView  = new Rect(0, 0, w, h);
        mRectFView = new RectF(0, 0, w, h);
        mRectFShadowView = new RectF(0, 0, w - mOnePx, h - mOnePx);
        // The text rect starts at the padding, so backgrounds loaded from it are narrower than the
        // view. With w=300 and padding 20 they are 280 wide.
        mRectText = new Rect(mPaddingLeft, 0, w, h);
        
        // The inset is always 2dp, half of a four-dp stroke, whatever mBorderSize is. With
        // mOnePx=3 and a 300x90 view, the border rect is (6,6,294,84).
        float offset = mOnePx * 4 * 0.5f;
        
        mRectFBorder = new RectF(offset, offset, w - offset, h - offset);
        
        mBorderPaint.setStrokeWidth(mBorderSize);
        
        // Bitmaps scaled for the old size are dropped and reloaded at the new one.
        releaseBitmap();
        loadBitmap();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        // Bitmaps are freed before state is saved; onDraw reloads them on the next draw.
        releaseBitmap();
        return super.onSaveInstanceState();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        mUITools.onlyReleaseImage();
    }
    
    @Override
    public void releaseBitmap()
    {
        // Each bitmap is nulled after recycling so loadBitmap knows to reload it.
        if (mBkgd != null)
        {
            mUITools.Bmp.recycle(mBkgd);
            mBkgd = null;
        }
        
        if (mBkgdPress != null)
        {
            mUITools.Bmp.recycle(mBkgdPress);
            mBkgdPress = null;
        }
        
        if (mIcon != null)
        {
            mUITools.Bmp.recycle(mIcon);
            mIcon = null;
            // The icon narrowed the text rect; the next load narrows it again.
            mRectText.left = mPaddingLeft;
        }
    }

    @Override
    public void loadBitmap()
    {
        if (mBkgd == null && mFromOutputBkgd != null)
        {
            // Scaled to the text rect but drawn centred in the whole view by onDraw.
            mBkgd = Bitmap.createScaledBitmap(mFromOutputBkgd, mRectText.width(), mRectText.height(), false);
            // At the same size scaling returns the given bitmap itself, which releaseBitmap would
            // recycle, so a copy is kept instead.
            if (mBkgd == mFromOutputBkgd)
                mBkgd = mFromOutputBkgd.copy(mFromOutputBkgd.getConfig(), false);
        }
        
        if (mBkgd == null && mBkgdResId != -1)
            mBkgd = mUITools.Bmp.load(this, mBkgdResId, mRectText.width(), mRectText.height(), mBkgdStrethMode);
        
        if (mBkgdPress == null && mBkgdPressResId != -1)
            mBkgdPress = mUITools.Bmp.load(this, mBkgdPressResId, mRectText.width(), mRectText.height(), mBkgdStrethMode);
        
        // The icon is loaded after the backgrounds because it narrows mRectText. releaseBitmap
        // widens it again, so a reload without a size change gives the backgrounds the same width.
        if (mIcon == null && mIconResId != -1)
        {
            // The icon rect is anchored at (0,0) with the bitmap's own size. For a 60x60 icon, the
            // text then starts at x=60, regardless of the padding.
            mIcon = mUITools.Bmp.load(this, mIconResId, mRectText.width(), mRectText.height(), StretchMode.Uniform);
            
            if (mIcon != null)
            {
                mRectIcon = new Rect(0, 0, mIcon.getWidth(), mIcon.getHeight());
                mRectText.left = mRectIcon.right;
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // A disabled button passes events on but never shows the pressed state.
        if (isEnabled() == false)
            return super.onTouchEvent(e);
        
        boolean result = super.onTouchEvent(e);
        
        int action = e.getAction();
        
        if (mTouchDown == false && action == MotionEvent.ACTION_DOWN)
        {
            mTouchDown = true;
            invalidate();
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            mTouchDown = false;
            invalidate();
        }
        
        return result;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        loadBitmap();
        
        // draw background normal
        if (mBkgdColor != 0)
        {
            mNormalPaint.setColor(mBkgdColor);
            canvas.drawRoundRect(mRectFView, mOnePx * 6, mOnePx * 6, mNormalPaint);
        }
        
        // draw background press
        if (mTouchDown == true && mBkgdPressColor != 0)
        {
            mNormalPaint.setColor(mBkgdPressColor);
            canvas.drawRoundRect(mRectFView, mOnePx * 6, mOnePx * 6, mNormalPaint);
        }
        
        // While pressed, the pressed bitmap replaces the normal one if it loaded; otherwise the
        // normal bitmap stays.
        Bitmap bkgd = mBkgd;
        if (mTouchDown == true && mBkgdPress != null)
            bkgd = mBkgdPress;
        
        if (bkgd != null)
            mUITools.Gui.drawCenterImg(canvas, mBmpPaint, mRectView, bkgd);
        
        if (mIcon != null)
            mUITools.Gui.drawCenterImg(canvas, mBmpPaint, mRectIcon, mIcon);
        
        // The text size is 17 times the rounded one-dp pixel value, not an exact 17dp.
        if (mText != null && mText.length() > 0)
            mUITools.Gui.drawCenterText(canvas, mRectText, mTextColor, mOnePx * 17.0f, false, mText);
        
        if (mBorderSize > 0)
        {
            mBorderPaint.setColor(mBorderColor);
            canvas.drawRoundRect(mRectFBorder, mOnePx * 6, mOnePx * 6, mBorderPaint);
        }
    }
    
    //================================================
    //
    // Method for API
    //
    //================================================
    public void setDisplayText(int resId)
    {
        // -1 clears the text instead of resolving a resource.
        mText = ((resId == -1) ? "" : getContext().getString(resId));
        invalidate();
    }
    
    public void setDisplayText(String msg)
    {
        mText = msg;
        invalidate();
    }
    
    public void setDisplayBackgroundColor(int color)
    {
        mBkgdColor = color;
        invalidate();
    }
    
    public void setDisplayBorderColor(int color)
    {
        mBorderColor = color;
        invalidate();
    }
    
    public void setBackground(int bkgdResId)
    {
        mBkgdResId = bkgdResId;
        
        releaseBitmap();
        invalidate();
    }
    
    public void setBackground(Bitmap bkgdOutput)
    {
        // Passing null makes loadBitmap fall back to mBkgdResId on the next draw.
        mFromOutputBkgd = bkgdOutput;
        
        releaseBitmap();
        invalidate();
    }
}
