/*
 * Turns a horizontal scroll view into a one-item picker over a single child ViewGroup, whose
 * children are built from a BaseAdapter. A tap is a release within the touch slop of the press;
 * onInterceptTouchEvent handles it by selecting the item under the finger. A drag release starts
 * stopCheckTask instead, which polls scrollX until it holds still and then selects the item under
 * the centre. Both paths end in setSelect(Object), which finds the item by view tag, highlights
 * it, smooth-scrolls to centre it and reports changes to the listener. Item positions are found by
 * adding up child widths from x = 0.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;

public class UIHorizontalSelector extends HorizontalScrollView {

	private StkLog log;
	private Context mContext;
	/**
	 * scrollX seen at the previous poll of stopCheckTask; the same value on the next poll means
	 * scrolling has stopped.
	 */
	private int initialPosition;

	/**
	 * Last object reported to the listener; only setSelect with bCallListener set, or clearSelect,
	 * changes it.
	 */
	private Object mSelObj = null;
	private BaseAdapter mAdapter;
	private IOnSelectListener mListener;

	private int stopCheckInterval = 100;

	/**
	 * Last scroll offsets from onScrollChanged, added to touch coordinates to turn them into
	 * content coordinates.
	 */
	private int mScrollX = 0;
	private int mScrollY = 0;
	private int mTouchDownX = 0;
	private int mTouchDownY = 0;
	private int mTouchSlop;

	public UIHorizontalSelector(Context context, AttributeSet attrs) {  
        super(context, attrs);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		log = new StkLog("UIHorizontalSelector");

		mContext = context;
		setSmoothScrollingEnabled(true);
	}

	/**
	 * Polls every stopCheckInterval ms after a touch is released. When scrollX is the same on two polls in
	 * a row, scrolling has stopped and the item under the centre is selected.
	 */
	private Runnable stopCheckTask = new Runnable() {

		@Override
		public void run() {
			int newPosition = getScrollX();
			if (initialPosition - newPosition == 0) {
				checkFinalSelect();
			} else {
				initialPosition = getScrollX();
				postDelayed(stopCheckTask, stopCheckInterval);
			}
		}
	};

	public void setOnSelectListener(IOnSelectListener listener) {
		mListener = listener;
	}

	private void checkFinalSelect() {

		int scrollX = getScrollX();
		// Content x of the viewport centre. Example: scrollX 300 and width 400 give 500; with
		// 200-wide items spanning 0–200, 200–400 and 400–600, this lands in the third item.
		int middle = scrollX + (this.getWidth() / 2);
		Object tag = null;
		ViewGroup child = (ViewGroup) this.getChildAt(0);
		int viewCnt = child.getChildCount();
		int posX = 0;
		for (int i = 0 ; i < viewCnt ; i++) {
			View vTag = child.getChildAt(i);
			int width = vTag.getWidth();

			if (posX <= middle && posX + width >= middle) {
				tag = vTag.getTag();
				// An end item with no tag takes its neighbour's tag when there are more than two
				// items; otherwise the null tag makes setSelect do nothing.
				if (tag == null) {
					if (i == 0 && viewCnt > 2)
						tag = child.getChildAt(i+1).getTag();
					else if (i == viewCnt -1 && viewCnt > 2)
						tag = child.getChildAt(i-1).getTag();
				}
				setSelect(tag, true);
				break;
			}
			posX += width;
		}
	}

	/**
	 * Start the decelerate timer
	 */
	private void startScrollStopCheckTask() {
		initialPosition = getScrollX();
		this.postDelayed(stopCheckTask, stopCheckInterval);
	}

	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		fillViewWithAdapter(mAdapter);
	}

	private void fillViewWithAdapter(BaseAdapter adapter) {
		// Needs the single child from the layout; without it, or without an adapter, nothing is
		// built.
		if (this.getChildCount() == 0) return;
		if (adapter == null) return;

		ViewGroup child = (ViewGroup) this.getChildAt(0);
		// Every item view is created again with no recycled view, so the adapter must set each
		// view's tag for selection to find it.
		child.removeAllViews();

		int count = adapter.getCount();
		for (int i = 0 ; i < count ; i ++) {
			child.addView(adapter.getView(i, null, child));
		}
	}

	public void notifyDataChanged() {
		fillViewWithAdapter(mAdapter);
	}

	public void setSelect(Object object, boolean bCallListener) {
		if (object == null) return;

		Object tag = null;
		int scrollX = 0;
		int movedX = 0;
		int width = getWidth();
		ViewGroup child = (ViewGroup) this.getChildAt(0);
		int viewCnt = child.getChildCount();
		Resources resources = getResources();
		int clrTrans = resources.getColor(R.color.transparent);
		int clrSelect = resources.getColor(R.color.ehome_v2_btn_normal);

		for (int i = 0 ; i < viewCnt ; i++) {
			View vBtn = child.getChildAt(i);
			vBtn.setBackgroundColor(clrTrans);
		}

		for (int i = 0 ; i < viewCnt ; i++) {
			View vBtn = child.getChildAt(i);
			tag = vBtn.getTag();

			// Tags are matched by identity, so the object passed in must be the very instance
			// stored as the item's tag.
			if (tag == object) {
				vBtn.setBackgroundColor(clrSelect);
				// Offset that centres the item. With width 500 and 100-wide items, the fourth item
				// gives scrollX 300 and movedX 200, so the scroll goes to 100 and the item sits
				// mid-viewport.
				movedX = (width - vBtn.getWidth())/2;
				break;
			}
			scrollX += vBtn.getWidth();
		}

		// With no match, scrollX is the total width of all items and nothing is highlighted.
		smoothScrollTo(scrollX - movedX, 0);

		if (bCallListener) {
			// The listener fires only when the object differs by identity from the last one
			// reported.
			if (mSelObj != object) {
				mSelObj = object;
				if (mListener != null)
					mListener.onChanged(mSelObj);
			}
		}
	}

	public void setSelect(int idx, boolean bCallListener) {
		// Requires setAdapter first; the objects from getItem must be the same instances set as
		// the item views' tags.
		int itemCnt = mAdapter.getCount();
		if (itemCnt <= 0) return;

		Object tag = mAdapter.getItem(idx);
		if (tag == null) {
			if (idx == 0 && itemCnt > 2)
				tag = mAdapter.getItem(idx+1);
			else if (idx == itemCnt -1 && itemCnt > 2)
				tag = mAdapter.getItem(idx-1);
		}
		setSelect(tag, bCallListener);
	}

	private void setSelectByX(int touchX, boolean bCallListener) {
		int scrollX = 0;
		ViewGroup child = (ViewGroup) this.getChildAt(0);
		int viewCnt = child.getChildCount();

		for (int i = 0 ; i < viewCnt ; i++) {
			View vBtn = child.getChildAt(i);
			if (touchX >= scrollX && touchX <= scrollX + vBtn.getWidth()) {
				setSelect(vBtn.getTag(), bCallListener);
				break;
			}
			scrollX += vBtn.getWidth();
		}
	}

	public void clearSelect() {
		// Forgets the last reported object so that selecting it again notifies the listener; the
		// highlight and scroll stay as they are.
		mSelObj = null;
	}

	public interface IOnSelectListener {
	    void onChanged(Object object);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		mScrollX = l;
		mScrollY = t;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
					// Press position in content coordinates, kept for comparison with the release.
					mTouchDownX = mScrollX + (int) ev.getX();
					mTouchDownY = mScrollY + (int) ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP: {
					int touchX = mScrollX + (int) ev.getX();
					int touchY = mScrollY + (int) ev.getY();
					// Only horizontal travel is compared with the slop; returning true consumes
					// the release as a tap.
					if (Math.abs(touchX - mTouchDownX) <= mTouchSlop) {
						setSelectByX(touchX, true);
						return true;
					}
				}
				break;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A release after a drag reaches here; polling begins from the current scrollX.
		if (ev.getAction() == MotionEvent.ACTION_UP)
			startScrollStopCheckTask();

		return super.onTouchEvent(ev);
	}

	public Object getSelectObject() {
		return mSelObj;
	}
}
