/*
 * Shows a titled row with a learning button and a send button, inflated from ib_stkir_item. Both
 * buttons forward their clicks to caller listeners and pass this item, not the pressed button, as
 * the view. setEnabled greys the title and hides the send button.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

public class UIStkIrItem extends RelativeLayout implements IEHomeV2UI {
	private static StkLog Log = new StkLog("UIStkIrItem"); 
	private Context mContext;
	private UITools mUITools;
	//----------------------------------------------------------------------
	private LinearLayout mLayout;
	private UILabel mTvTitle;
	
	/**
	 * Public, so callers can reach the buttons directly as well as through the listener setters.
	 */
	public Button mBtnLearning;
	public Button mBtnSend;
	//----------------------------------------------------------------------
	public UIStkIrItem(Context context) {
		super(context);
		initView(context);
	}
	
	public UIStkIrItem(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);		
	}
			
	private void initView(Context context){
		mContext = context;		
		if (context instanceof UIActivity) {
			mUITools = ((UIActivity)getContext())._uiTools;
		} else {
			mUITools = new UITools(getContext(), true);
		}		
		LayoutInflater.from(context).inflate(R.layout.ib_stkir_item, this, true);
		
		mLayout = (LinearLayout)findViewById(R.id.layout);
		mTvTitle = (UILabel)findViewById(android.support.v4.R.id.title);
		mBtnLearning = (Button)findViewById(R.id.uibtn_learning);
		mBtnSend = (Button)findViewById(R.id.uibtn_send);
	}
	
	public void setTitle(String title){
		mTvTitle.setDisplayText(title);		
	}
	
	public void setTitle(int strid) {
		setTitle(mContext.getString(strid));
	}


	@Override
	public void setBackgroundColor(int color) {
		mLayout.setBackgroundColor(color);
	}
	
	/**
	 * The wrapper is installed even for a null listener; in that case a click on the learning
	 * button does nothing.
	 */
	public void setOnLearningClickListener(final View.OnClickListener listener) {	
		mBtnLearning.setOnClickListener(
			new View.OnClickListener() {	
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(UIStkIrItem.this);				
				}
		});
	}
	
	/**
	 * Routes clicks of the send button only, passing this item to the listener. A null listener
	 * leaves in place a wrapper that ignores clicks.
	 */
	public void setOnClickListener(final View.OnClickListener listener) {	
		mBtnSend.setOnClickListener(
			new View.OnClickListener() {	
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(UIStkIrItem.this);				
				}
		});
	}
	
	/**
	 * The send button becomes INVISIBLE rather than GONE, so it keeps its space in the layout,
	 * while the learning button is left as it was. The title text turns gray when disabled and
	 * black when enabled.
	 */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		mTvTitle.setEnabled(enable);
		mTvTitle.setDisplayTextColor(enable?Color.BLACK:Color.GRAY);		
		mBtnSend.setVisibility(enable?Button.VISIBLE:Button.INVISIBLE);
	}
	
	@Override
	public void loadBitmap() {
	}

	@Override
	public void releaseBitmap() {		
	}
	//----------------------------------------------------------------------
}
