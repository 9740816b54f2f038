/*
 * Draws a transparent button with three layers: a stretched background bitmap, a centred icon and
 * a name line beneath it, plus a translucent yellow mask while it is pressed. onSizeChanged works
 * out the view, icon and text rectangles from the size and the small-type flag, then drops both
 * bitmaps and reloads them at that size. onDraw also calls loadBitmap, so a bitmap freed by
 * releaseBitmap, a setter or onSaveInstanceState is rebuilt on the next draw. The press mask is
 * tracked only after a click listener has been set through setOnClickListener.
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
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

public class UIBox extends Button implements IEHomeV2UI
{
    private static StkLog Log = new StkLog("UIBox");
    private UITools         mUITools;
    /**
     * One dp converted to whole pixels by UITools; only the border stroke width is derived from it
     * here.
     */
    private int             mOnePx;
    
    private RectF           mRectFView;
    private Rect            mRectView;
    private Rect            mRectIcon;
    private Rect            mRectText;
    
    /**
     * Every check in this class treats -1 as "no resource". mBkgd and mIcon hold the bitmaps
     * loaded from these ids and stay null until loadBitmap runs.
     */
    private int             mBkgdResId = -1;
    private int             mIconResId = -1;
    private String          mName;
    /**
     * Small type moves the icon up, puts the name in a taller line below a gap, and draws the name
     * black at 12dp instead of white.
     */
    private boolean         mIsSmallType;
    private boolean         mTouchDown;
    
    private Paint           mBkgdPaint;
    private Paint           mBorderPaint;
    private Paint           mMaskPaint;
    
    private Bitmap          mBkgd;
    private Bitmap          mIcon;
    
    /**
     * Kept so onTouchEvent can tell whether a listener exists; without one the press mask never
     * appears.
     */
    private OnClickListener mOnClickListener = null;
    
    public UIBox(Context context)
    {
        super(context);
        initView(context);
    }
    
    public UIBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
        
        // Attributes are read by index: 0 background, 1 icon, 2 small type, 3 name. Missing ones
        // fall back to -1, false or null.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.UIBox);
        
        try
        {
            mBkgdResId   = styledAttrs.getResourceId(0, -1);
            mBkgd        = null;
            
            mIconResId = styledAttrs.getResourceId(1, -1);
            mIcon      = null;
            
            mName        = styledAttrs.getString(3);
            mIsSmallType = styledAttrs.getBoolean(2, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Recycled in finally so the TypedArray is released even if a read throws.
            styledAttrs.recycle();
        }
    }

    public UIBox(Context context, int bkgdResId, int iconResId, String name)
    {
        super(context);
        
        mBkgdResId = bkgdResId;
        mIconResId = iconResId;
        mName      = name;
        
        initView(context);
    }
    
    private void initView(Context context)
    {
        mUITools = new UITools(getContext(), true);
        
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.TRANSPARENT);
        
        mOnePx = mUITools.DpToPx(1.0f);
        
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStrokeWidth(mOnePx * 2);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        
        mBkgdPaint = new Paint();
        mBkgdPaint.setAntiAlias(true);
        
        mMaskPaint = new Paint();
        mMaskPaint.setAntiAlias(true);
        // Alpha 150 of 255 makes the pressed mask about 59% opaque over the content.
        mMaskPaint.setColor(Color.YELLOW);
        mMaskPaint.setAlpha(150);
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
        
        // Rebuilt on every size change; loadBitmap sizes bitmaps from these rects, so the bitmaps
        // are reloaded only after the rects are set.
        mRectView  = new Rect(0, 0, w, h);
        mRectFView = new RectF(0, 0, w, h);
        
        if (mIconResId != -1)
        {
            mRectIcon = new Rect(0, 0, 0, 0);
            
            // The icon takes 60% of the width, or 60% of the height if that would not fit. For
            // w=200, h=100: 120 > 100, so iconSize = 60.
            int iconSize = (int) (w * 0.60);
            if (iconSize > h)
                iconSize = (int) (h * 0.60);
            
            // The rect starts at 0, so this is half the free width: (200-60)*0.5 = 70, right =
            // 130.
            mRectIcon.left  = (int) (mRectIcon.left + ((w - iconSize) * 0.5));
            
            // The normal type puts 38% of the free height above the icon: (100-60)*0.38 = 15,
            // bottom 75. The small type puts 10% above it: top 4, bottom 64.
            if (mIsSmallType)
                mRectIcon.top   = (int) (mRectIcon.top  + ((h - iconSize) * 0.10));
            else 
                mRectIcon.top   = (int) (mRectIcon.top  + ((h - iconSize) * 0.38));
            
            mRectIcon.right  = mRectIcon.left + iconSize;
            mRectIcon.bottom = mRectIcon.top  + iconSize;
            
            // Small example: gap = floor(40*0.1) = 4, so the text spans 68 to 93 (25% of h).
            // Normal example: the text spans 75 to 90 (15% of h).
            if (mIsSmallType)
            {
                int gap = (int) Math.floor((h - iconSize) * 0.1);
                mRectText = new Rect(0, mRectIcon.bottom + gap, w, mRectIcon.bottom + gap + ((int) (h * 0.25)));
            }
            else 
                mRectText = new Rect(0, mRectIcon.bottom, w, mRectIcon.bottom + ((int) (h * 0.15)));
            
            // With no name, the icon's height shrinks to 60% and is centred vertically: 60 becomes
            // 36, top (100-36)/2 = 32, bottom 68. The width stays 60.
            if (TextUtils.isEmpty(mName))
            {
                int newSize = (int) (mRectIcon.height() * 0.60);
                mRectIcon.top = (int) ((h - newSize) * 0.5);
                mRectIcon.bottom = mRectIcon.top + newSize;
            }
        }
        else
        {
            // Without an icon, the name fills the whole view.
            mRectText = new Rect(0, 0, w, h);
        }
        
        // Existing bitmaps were scaled for the old size, so they are dropped before loading at the
        // new size.
        releaseBitmap();
        loadBitmap();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        // Bitmaps are freed before state is saved; onDraw reloads them if the view is drawn again.
        releaseBitmap();
        return super.onSaveInstanceState();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        // Only UITools is asked to release here; this view's mBkgd and mIcon fields are not
        // cleared.
        mUITools.onlyReleaseImage();
    }
    
    @Override
    public void releaseBitmap()
    {
        // Each bitmap is nulled after recycling so loadBitmap treats it as missing. Failures are
        // logged, not thrown.
        try 
        {
            if (mBkgd != null)
            {
                mUITools.Bmp.recycle(mBkgd);
                mBkgd = null;
            }
            
            if (mIcon != null)
            {
                mUITools.Bmp.recycle(mIcon);
                mIcon = null;
            }
        }
        catch (Exception e)
        {
            Log.e(e);
        }
    }

    @Override
    public void loadBitmap()
    {
        // The background is scaled to the whole view with Fill and the icon to its own rect with
        // Uniform. A bitmap that is already loaded is kept.
        if (mBkgd == null && mBkgdResId != -1)
            mBkgd = mUITools.Bmp.load(this, mBkgdResId, mRectView.width(), mRectView.height(), StretchMode.Fill);
        
        if (mIcon == null && mIconResId != -1)
            mIcon = mUITools.Bmp.load(this, mIconResId, mRectIcon.width(), mRectIcon.height(), StretchMode.Uniform);
    }
    
    @Override
    public void setOnClickListener(OnClickListener l)
    {
        mOnClickListener = l;
        super.setOnClickListener(l);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        boolean result = super.onTouchEvent(e);
        
        //--- For default widget, we can't un-press if onClickListener == null
        if (mOnClickListener == null)
            return result;
        
        int action = e.getAction();
        
        // The down branch checks mTouchDown so a repeated down does not redraw; up or cancel
        // always clears the mask.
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
        
        if (mBkgd != null)
            mUITools.Gui.drawCenterImg(canvas, mBkgdPaint, mRectView, mBkgd);
        
        if (mIcon != null)
            mUITools.Gui.drawCenterImg(canvas, mBkgdPaint, mRectIcon, mIcon);
        
        if (TextUtils.isEmpty(mName) == false)
        {
            // 18dp unless that exceeds 80% of the text rect height, then 8dp. At density 1 with
            // the 15px text rect above, the limit is 12px, so 8px is used.
            float textSize = mUITools.DpToPx(18.0f);
            if (textSize > mRectText.height() * 0.80)
                textSize = mUITools.DpToPx(8.0f);
            
            // The small type ignores the computed size and always uses 12dp.
            if (mIsSmallType)
                mUITools.Gui.drawCenterText(canvas, mRectText, Color.BLACK, mUITools.DpToPx(12.0f), false, mName);
            else
                mUITools.Gui.drawCenterText(canvas, mRectText, Color.WHITE, textSize, false, mName);
        }
        
        // Drawn last so the mask covers the background, icon and name.
        if (mTouchDown == true)
            canvas.drawRect(mRectFView, mMaskPaint);
    }
    
    //================================================
    //
    // Method for API
    //
    //================================================
    public void setBackground(int background)
    {
        // The new background is not loaded here; the next onDraw loads it at the current size.
        mBkgdResId = background;
        
        releaseBitmap();
        invalidate();
    }
    
    public void setIcon(int iconResId)
    {
        mIconResId = iconResId;
        
        releaseBitmap();
        // A view laid out without an icon has no icon rect yet, so the layout is redone for it.
        if (mRectView != null && mRectIcon == null)
            onSizeChanged(mRectView.width(), mRectView.height(), mRectView.width(), mRectView.height());
        invalidate();
    }
    
    public void setName(int resId)
    {
        mName = getContext().getString(resId);
        invalidate();
    }
    
    public void setName(String name)
    {
        mName = name;
        invalidate();
    }
}
