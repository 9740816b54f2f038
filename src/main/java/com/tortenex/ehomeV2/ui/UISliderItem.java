/*
 * Wraps a SeekBar and a title label, and maps a caller-given integer range onto the SeekBar's
 * zero-based progress. setSliderRange stores the offset mMin and the span. setSliderValue moves
 * the bar and rewrites the title as the base title plus a percentage, and getSliderValue adds the
 * offset back. Call setSliderRange before setting or reading values, because both depend on mMin
 * and mMax.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

public class UISliderItem extends RelativeLayout implements IEHomeV2UI {
	private static StkLog Log = new StkLog("UISliderItem"); 
	private Context mContext;
	private UITools mUITools;
	//----------------------------------------------------------------------
	private ViewGroup mLayout;
	private UILabel mTvTitle;
	private SeekBar mSeekBar;
	//----------------------------------------------------------------------
	private int mMin;
	private int mMax;
	//----------------------------------------------------------------------
	private String mBaseTitle = "";
	//----------------------------------------------------------------------
	public UISliderItem(Context context) {
		super(context);
		initView(context);
	}
	
	public UISliderItem(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);
	    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UISliderItem);
	    try {
	        // setTitle keeps the title as mBaseTitle, so setSliderValue shows it with the percentage.
	        if (ta.getString(0) != null) setTitle(ta.getString(0));
	    } catch (Exception ex) {
	    	Log.e(ex);
	    } finally {
	        ta.recycle();
	    }
	}
	
	private void initView(Context context){
		mContext = context;
		if (context instanceof UIActivity) {
			mUITools = ((UIActivity)getContext())._uiTools;
		} else {
			mUITools = new UITools(getContext(), true);
		}		
		LayoutInflater.from(context).inflate(R.layout.ib_slider_item, this, true);
		mLayout = (ViewGroup) findViewById(R.id.layout);
		mTvTitle = (UILabel) findViewById(android.support.v4.R.id.title);
		mSeekBar = (SeekBar) findViewById(R.id.uislider);
	}
	
	public void setTitle(String title){
		mBaseTitle = title;
		mTvTitle.setDisplayText(title);
	}
	
	public void setTitle(int strid) {
		setTitle(mContext.getString(strid));	
	}
	
	/**
	 * Example: with range 10..30 and value 20, progress becomes 10 and percent is 10/20*100 = 50.
	 * With base title Fan the label reads "Fan: 50%", since %3.0f pads to three characters. This
	 * needs mMax greater than mMin, because their difference is the divisor.
	 */
	public void setSliderValue(int value) {
		mSeekBar.setProgress(value - mMin);
		float percent = ((float)(value - mMin) / (mMax - mMin)) * 100;
		mTvTitle.setDisplayText(String.format("%s:%3.0f%%", mBaseTitle, percent));
	}
	
	public int getSliderValue() {
		return mSeekBar.getProgress() + mMin;
	}
	
	/**
	 * The SeekBar runs from 0 to max - min, so every conversion to or from it subtracts or adds
	 * mMin.
	 */
	public void setSliderRange(int min, int max) {
		mMin = min;
		mMax = max;
		mSeekBar.setMax(mMax - mMin);
	}
	
	public void setBackgroundColor(int color) {
		mLayout.setBackgroundColor(color);
	}
	
	/**
	 * This setter and getTag both go to the SeekBar, so the tag set here is what the SeekBar's own
	 * getTag returns inside its change listener.
	 */
	public void setTag(Object data){
		mSeekBar.setTag(data);
	}
	
	public Object getTag() {
		return mSeekBar.getTag();
	}
	
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		mSeekBar.setOnSeekBarChangeListener(listener);
	}
	
	@Override
	public void loadBitmap() {
	}

	@Override
	public void releaseBitmap() {		
	}	
	//----------------------------------------------------------------------
}
