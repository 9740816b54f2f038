/*
 * Draws bitmaps and text onto an Android Canvas, placed inside rectangles. The image methods work
 * out a top-left corner from the area and bitmap sizes, and they skip null or recycled bitmaps.
 * Every text method ends in one synchronized method, which wraps the text to the area width with a
 * StaticLayout, centres it vertically and reports the box it covered. Overloads that take
 * left/top/right/bottom settings first resolve a sub-rectangle with getDrawRect, whose bottom is
 * clipped to the display height read in the constructor. Results come back in reused Rect fields,
 * so each call overwrites what the last one returned.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

public class HelperGUI extends HelperBase
{
	/**
	 * Display height in pixels, set only in the constructor; getDrawRect clips every bottom edge
	 * to it.
	 */
	private int _height;

	/**
	 * Created on first use by drawWrapText and then reused; colour, size and bold are set again on
	 * every call, so no style carries over between calls.
	 */
	private TextPaint _paintText;
	/**
	 * Holds the box returned by drawWrapText; callers receive this same object, and the next text
	 * draw overwrites it.
	 */
	private Rect _drawWrapTextRect;

	/**
	 * Holds the rectangle returned by getDrawRect, and every call overwrites it.
	 */
	private Rect _drawRect;

	public HelperGUI(Context context, UITools tools)
	{
		super(context, tools);

		// Display.getSize fills in the default display's size in pixels; only the height is kept.
		WindowManager windowService = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		_height = size.y;

		_paintText = null;
		_drawWrapTextRect = new Rect();
		_drawRect = new Rect();
	}

	@Override
	public void onDestroy()
	{
		// After this, getDrawRect and the text methods would dereference null Rects, so the helper
		// must not be used again; only _paintText would be recreated.
		_paintText = null;
		_drawWrapTextRect = null;
		_drawRect = null;
	}

	/**
	 * Every image method calls this first, so a null or recycled bitmap makes it return without
	 * drawing.
	 */
	protected boolean checkBitmap(Bitmap image)
	{
		if (image == null) return false;
		return (!image.isRecycled());
	}

	public void drawImg(Canvas canvas, Paint paint, float left, float top, Bitmap bmp)
	{
		if (!checkBitmap(bmp)) return;
		canvas.drawBitmap(bmp, left, top, paint);
	}

	public void drawCenterImg(Canvas canvas, Paint paint, Rect area, Bitmap bmp, int offsetLeft, int offsetTop)
	{
		if (!checkBitmap(bmp)) return;
		// Centres on both axes: with an area 100 wide and a bitmap 40 wide, left = area.left + 30
		// + offsetLeft; a bitmap larger than the area overhangs both sides equally.
		float left = area.left + (area.width() - bmp.getWidth()) * 0.5f + offsetLeft;
		float top = area.top + (area.height() - bmp.getHeight()) * 0.5f + offsetTop;
		drawImg(canvas, paint, left, top, bmp);
	}

	public void drawCenterImg(Canvas canvas, Paint paint, Rect area, Bitmap bmp)
	{
		drawCenterImg(canvas, paint, area, bmp, 0, 0);
	}

	/**
	 * The sub-area is resolved with getDrawRect first, so the four settings follow its fraction/dp
	 * rules.
	 */
	public void drawCenterImg(Rect area, float left, float top, float right, float bottom, Canvas canvas, Paint paint, Bitmap bmp)
	{
		drawCenterImg(canvas, paint, getDrawRect(area, left, top, right, bottom), bmp, 0, 0);
	}

	public void drawCenterImg(Rect area, float left, float top, float right, float bottom, Canvas canvas, Paint paint, Bitmap bmp,
	                          int offsetLeft, int offsetTop)
	{
		drawCenterImg(canvas, paint, getDrawRect(area, left, top, right, bottom), bmp, offsetLeft, offsetTop);
	}

	/**
	 * Centred horizontally like drawCenterImg, but pinned to area.top plus ot instead of being
	 * centred vertically.
	 */
	public void drawCenterTopImg(Canvas canvas, Paint paint, Rect area, Bitmap bmp, int ol, int ot)
	{
		if (!checkBitmap(bmp)) return;
		float left = area.left + (area.width() - bmp.getWidth()) * 0.5f + ol;
		float top = area.top + ot;
		canvas.drawBitmap(bmp, left, top, paint);
	}

	public void drawCenterTopImg(Canvas canvas, Paint paint, Rect area, Bitmap bmp)
	{
		drawCenterTopImg(canvas, paint, area, bmp, 0, 0);
	}

	public void drawCenterTopImg(Rect area, float left, float top, float right, float bottom, Canvas canvas, Paint paint,
	                             Bitmap bmp)
	{
		drawCenterTopImg(canvas, paint, getDrawRect(area, left, top, right, bottom), bmp);
	}

	/**
	 * Centred horizontally with the bitmap's bottom edge on area.bottom; this variant takes no
	 * offsets.
	 */
	public void drawCenterBottomImg(Canvas canvas, Paint paint, Rect area, Bitmap bmp)
	{
		if (!checkBitmap(bmp)) return;
		float left = area.left + (area.width() - bmp.getWidth()) * 0.5f;
		float top = area.bottom - bmp.getHeight();
		canvas.drawBitmap(bmp, left, top, paint);
	}

	public void drawCenterBottomImg(Rect area, float left, float top, float right, float bottom, Canvas canvas, Paint paint,
	                                Rect rect, Bitmap bmp)
	{
		drawCenterBottomImg(canvas, paint, getDrawRect(area, left, top, right, bottom), bmp);
	}

	/**
	 * Synchronized because it changes the shared _paintText and _drawWrapTextRect; the Rect it
	 * returns is that shared field, so copy it before the next text call.
	 */
	private synchronized Rect drawWrapText(Canvas canvas, Rect area, int color, float textSize, boolean bold, String text,
	                                       Layout.Alignment align, int offsetX, int offsetY)
	{
		if (_paintText == null)
		{
			_paintText = new TextPaint();
			_paintText.setAntiAlias(true);
		}

		_paintText.setColor(color);  //文字顏色
		_paintText.setTextSize(textSize); //文字大小
		_paintText.setFakeBoldText(bold); //是否粗體

		try
		{
			// Lines wrap at the area width with multiplier 1.0, no added spacing and font padding
			// included; text must be non-null because its length is read here.
			StaticLayout layout = new StaticLayout(text, 0, text.length(),
			                                       _paintText, area.width(), align, 1.0f, 0, true, TextUtils.TruncateAt.END, area.width());

			// Centres the laid-out block vertically: an area 100 high with a layout 40 high gives
			// startY = area.top + 30; text taller than the area starts above area.top.
			int startY = (int)(area.top + (area.height() - layout.getHeight()) * 0.5f);
			// restore undoes the translate, so the caller's canvas matrix is unchanged afterwards.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(area.left + offsetX, startY + offsetY);
			_paintText.setColor(color);
			layout.draw(canvas);
			canvas.restore();

			// The reported box leaves out offsetX/offsetY, and its right edge uses the layout
			// width, which equals the area width.
			_drawWrapTextRect.left = area.left;
			_drawWrapTextRect.top = startY;
			_drawWrapTextRect.right = area.left + layout.getWidth();
			_drawWrapTextRect.bottom = startY + layout.getHeight();

			if (align == Layout.Alignment.ALIGN_NORMAL)
			{
				// For left-aligned text the right edge shrinks to the text width measured as one
				// unbroken line, so wrapped text can report a right edge beyond the area.
				_drawWrapTextRect.right = (int)(area.left + _paintText.measureText(text));
			}
		}
		catch (IllegalArgumentException e) {}

		// If StaticLayout rejects its arguments, nothing is drawn and the Rect from the previous
		// call is returned unchanged.
		return _drawWrapTextRect;
	}

	/**
	 * The left, centre and right variants differ only in the Alignment they pass; ALIGN_NORMAL and
	 * ALIGN_OPPOSITE follow text direction, so OPPOSITE means right for left-to-right text.
	 */
	public Rect drawLeftText(Canvas canvas, Rect area, int color, float textSize, boolean bold, String text)
	{
		return drawWrapText(canvas, area, color, textSize, bold, text, Layout.Alignment.ALIGN_NORMAL, 0, 0);
	}

	public Rect drawLeftText(Canvas canvas, Rect area, int color, float textSize, boolean bold, String text, int offsetX, int offsetY)
	{
		return drawWrapText(canvas, area, color, textSize, bold, text, Layout.Alignment.ALIGN_NORMAL, offsetX, offsetY);
	}

	public Rect drawCenterText(Canvas canvas, Rect area, int color, float textSize, boolean bold, String text)
	{
		return drawWrapText(canvas, area, color, textSize, bold, text, Layout.Alignment.ALIGN_CENTER, 0, 0);
	}

	public Rect drawCenterText(Canvas canvas, Rect area, int color, float textSize, boolean bold, String text, int offsetX, int offsetY)
	{
		return drawWrapText(canvas, area, color, textSize, bold, text, Layout.Alignment.ALIGN_CENTER, offsetX, offsetY);
	}

	public Rect drawRightText(Canvas canvas, Rect area, int color, float textSize, boolean bold, String text)
	{
		return drawWrapText(canvas, area, color, textSize, bold, text, Layout.Alignment.ALIGN_OPPOSITE, 0, 0);
	}

	public Rect drawRightText(Canvas canvas, Rect area, int color, float textSize, boolean bold, String text, int offsetX, int offsetY)
	{
		return drawWrapText(canvas, area, color, textSize, bold, text, Layout.Alignment.ALIGN_OPPOSITE, offsetX, offsetY);
	}

	/**
	 * The resource-ID variants look up the string through the context, then draw it as the String
	 * variants do.
	 */
	public Rect drawLeftText(Canvas canvas, Rect area, int color, float textSize, boolean bold, int textID, int offsetX, int offsetY)

	{
		return drawWrapText(canvas, area, color, textSize, bold,
		                    _context.getString(textID), Layout.Alignment.ALIGN_NORMAL, offsetX, offsetY);
	}

	public Rect drawLeftText(Canvas canvas, Rect area, int color, float textSize, boolean bold, int textID)
	{
		return drawLeftText(canvas, area, color, textSize, bold, textID, 0, 0);
	}

	public Rect drawCenterText(Canvas canvas, Rect area, int color, float textSize, boolean bold, int textID, int offsetX, int offsetY)
	{
		return drawWrapText(canvas, area, color, textSize, bold,
		                    _context.getString(textID), Layout.Alignment.ALIGN_CENTER, offsetX, offsetY);
	}

	public Rect drawCenterText(Canvas canvas, Rect area, int color, float textSize, boolean bold, int textID)
	{
		return drawWrapText(canvas, area, color, textSize, bold,
		                    _context.getString(textID), Layout.Alignment.ALIGN_CENTER, 0, 0);
	}

	public Rect drawRightText(Canvas canvas, Rect area, int color, float textSize, boolean bold, int textID, int offsetX, int offsetY)
	{
		return drawWrapText(canvas, area, color, textSize, bold,
		                    _context.getString(textID), Layout.Alignment.ALIGN_OPPOSITE, offsetX, offsetY);
	}

	public Rect drawRightText(Canvas canvas, Rect area, int color, float textSize, boolean bold, int textID)
	{
		return drawWrapText(canvas, area, color, textSize, bold,
		                    _context.getString(textID), Layout.Alignment.ALIGN_OPPOSITE, 0, 0);
	}

	// settings up to 1 are a fraction of the rect size, larger ones are dp
	private float getCurRectVal(float rectVal, float setting)
	{
		// A setting of exactly 1 counts as a fraction, meaning the full size rather than 1 dp;
		// with width 200, a setting of 0.25 gives 50 and a setting of 8 gives 8 dp in pixels.
		if (setting <= 1) return rectVal * setting;
		else return _uiTools.DpToPx(setting);
	}

	// positive left/top are measured from the left/top edge, negative ones from the right/bottom edge;
	// negative right/bottom shrink the full width/height by that amount
	public Rect getDrawRect(Rect area, float left, float top, float right, float bottom)
	{
		// Example with area (0,0,200,400): left 0.1 gives 20; top -0.25 gives 400 - 100 = 300.
		if (left >= 0) _drawRect.left = (int)(area.left + getCurRectVal(area.width(), left));
		else _drawRect.left = (int)(area.right - getCurRectVal(area.width(), left * -1));

		if (top >= 0) _drawRect.top = (int)(area.top + getCurRectVal(area.height(), top));
		else _drawRect.top = (int)(area.bottom - getCurRectVal(area.height(), top * -1));

		// Right and bottom are sizes added to the new left and top: right -0.2 gives 20 + 200 - 40
		// = 180; bottom 0.5 gives 300 + 200 = 500.
		if (right >= 0) _drawRect.right = (int)(_drawRect.left + getCurRectVal(area.width(), right));
		else _drawRect.right = (int)(_drawRect.left + area.width() - getCurRectVal(area.width(), right * -1));

		if (bottom >= 0) _drawRect.bottom = (int)(_drawRect.top + getCurRectVal(area.height(), bottom));
		else _drawRect.bottom = (int)(_drawRect.top + area.height() - getCurRectVal(area.height(), bottom * -1));

		// Only the bottom is clipped, to the display height, so the 500 above shrinks on a shorter
		// screen; left, right and top are never clipped.
		if (_drawRect.bottom > _height) _drawRect.bottom = _height;

		return _drawRect;
	}

	private Rect drawTextBase(Rect area, float left, float top, float right, float bottom, Canvas canvas, int color, float textSize,
	                          boolean bold, UIAlign align, int textID, String text, int ox, int oy)
	{
		// drawRect is the shared _drawRect, passed straight on as the text area.
		Rect drawRect = getDrawRect(area, left, top, right, bottom);
		switch (align)
		{
			case Left:

				// A textID of -1 selects the string argument; any other value is taken as a string
				// resource ID.
				if (textID != -1)
				{
					return drawLeftText(canvas, drawRect, color, textSize, bold, textID, ox, oy);
				}
				else
				{
					return drawLeftText(canvas, drawRect, color, textSize, bold, text, ox, oy);
				}

			case Center:
				if (textID != -1)
				{
					return drawCenterText(canvas, drawRect, color, textSize, bold, textID, ox, oy);
				}
				else
				{
					return drawCenterText(canvas, drawRect, color, textSize, bold, text, ox, oy);
				}

			case Right:
				if (textID != -1)
				{
					return drawRightText(canvas, drawRect, color, textSize, bold, textID, ox, oy);
				}
				else
				{
					return drawRightText(canvas, drawRect, color, textSize, bold, text, ox, oy);
				}
		}
		// Reached only if align matches none of the three cases; a null align throws in the switch
		// instead.
		return null;
	}

	public Rect drawText(Rect area, float left, float top, float right, float bottom, Canvas canvas, int color, float textSize,
	                     boolean bold, UIAlign align, int textID, int offsetX, int offsetY)
	{
		// Resource-ID overloads pass an empty string and string overloads pass -1, so the textID
		// test in drawTextBase picks the right source.
		return drawTextBase(area, left, top, right, bottom, canvas, color, textSize, bold, align, textID, "", offsetX, offsetY);
	}

	public Rect drawText(Rect area, float left, float top, float right, float bottom, Canvas canvas, int color, float textSize,
	                     boolean bold, UIAlign align, int textID)
	{
		return drawTextBase(area, left, top, right, bottom, canvas, color, textSize, bold, align, textID, "", 0, 0);
	}

	public Rect drawText(Rect area, float left, float top, float right, float bottom, Canvas canvas, int color, float textSize,
	                     boolean bold, UIAlign align, String text, int ox, int oy)
	{
		return drawTextBase(area, left, top, right, bottom, canvas, color, textSize, bold, align, -1, text, ox, oy);
	}

	public Rect drawText(Rect area, float left, float top, float right, float bottom, Canvas canvas, int color, float textSize,
	                     boolean bold, UIAlign align, String text)
	{
		return drawTextBase(area, left, top, right, bottom, canvas, color, textSize, bold, align, -1, text, 0, 0);
	}

}
