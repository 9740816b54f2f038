/*
 * Pairs a title label with a UISwitch inflated from ib_switch_item, exposing the switch's state
 * and forwarding its clicks. setOn and isOn pass straight to the inner switch. setEnabled disables
 * both this layout and the switch, so the switch is drawn gray and stops toggling.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

public class UISwitchItem extends RelativeLayout implements IEHomeV2UI {
	private static StkLog Log = new StkLog("UISwitchItem"); 
	private Context mContext;
	private UITools mUITools;
	//----------------------------------------------------------------------
	private LinearLayout mLayout;
	private UILabel mTvTitle;
	private UISwitch mUiSwitch;
	//----------------------------------------------------------------------
	public UISwitchItem(Context context) {
		super(context);
		initView(context);
	}
	
	public UISwitchItem(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);
	    // Index 0 of the styleable array becomes the title. The array is recycled in finally, and
	    // exceptions are only logged.
	    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UISwtichItem);
	    try {
	        mTvTitle.setDisplayText(ta.getString(0));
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
		LayoutInflater.from(context).inflate(R.layout.ib_switch_item, this, true);
		mLayout = (LinearLayout) findViewById(R.id.layout);
		mTvTitle = (UILabel) findViewById(android.support.v4.R.id.title);
		mUiSwitch = (UISwitch) findViewById(R.id.uiswitch);
		
	}
	
	public void setTitle(String title){
		mTvTitle.setDisplayText(title);
	}
	
	public void setTitle(int strid) {
		setTitle(mContext.getString(strid));	
	}

	public void setOn(boolean on) {
		mUiSwitch.setOn(on);
	}
	
	public boolean isOn() {
		return mUiSwitch.isOn();
	}
	
	public void setBackgroundColor(int color) {
		mLayout.setBackgroundColor(color);
	}
		
	/**
	 * Clicks on the inner switch reach the listener with this item as the view. Because UISwitch
	 * flips its state before the click is handled, isOn() already returns the new value there. A
	 * null listener removes the handler.
	 */
	public void setOnClickListener(final OnClickListener listener) {
		if (listener == null) {
			mUiSwitch.setOnClickListener(null);
		}
		else {
			mUiSwitch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(UISwitchItem.this);
				}
			});
		}
	}	
	
	/**
	 * Overrides the View method so the inner switch follows; a disabled UISwitch passes touches to
	 * Button without toggling.
	 */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		mUiSwitch.setEnabled(enable);
	}
	
	@Override
	public void loadBitmap() {
	}

	@Override
	public void releaseBitmap() {		
	}	
	//----------------------------------------------------------------------
}
