/*
 * Shows a title label and a content label inflated from ib_label_item, and can be built from code
 * or from XML. Both constructors call initView first, so the label fields exist before the XML
 * constructor reads styled attributes into them. The setters change the text, colors and click
 * handler of the inner views, not of this layout itself.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

public class UILabelItem extends RelativeLayout implements IEHomeV2UI {
	private static StkLog Log = new StkLog("UILabelItem"); 
	private Context mContext;
	private UITools mUITools;
	//----------------------------------------------------------------------
	private LinearLayout mLayout;
	private UILabel mTvTitle;
	private UILabel mTvContent;
	//----------------------------------------------------------------------
	public UILabelItem(Context context) {
		super(context);
		initView(context);
	}
	
	public UILabelItem(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);
	    // Index 1 of the UILabelItem styleable array becomes the title and index 0 the content.
	    // The TypedArray is recycled in finally even if a label call throws, and any exception is
	    // only logged.
	    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UILabelItem);
	    try {
	        mTvTitle.setDisplayText(ta.getString(1));
	        mTvContent.setDisplayText(ta.getString(0));	        	        
	    } catch (Exception ex) {
	    	Log.e(ex);
	    } finally {
	        ta.recycle();
	    } 
	}
	
	private void initView(Context context){
		mContext = context;
		// Inside a UIActivity the activity's shared _uiTools is reused; any other context gets a
		// UITools instance of its own.
		if (context instanceof UIActivity) {
			mUITools = ((UIActivity)getContext())._uiTools;
		} else {
			mUITools = new UITools(getContext(), true);
		}		
		LayoutInflater.from(context).inflate(R.layout.ib_label_item, this, true);
		mLayout = (LinearLayout) findViewById(R.id.layout);
		mTvTitle = (UILabel) findViewById(android.support.v4.R.id.title);
		mTvContent = (UILabel) findViewById(R.id.content);
	}
	
	public void setTitle(String title){
		mTvTitle.setDisplayText(title);
	}
	
	public void setTitle(int strid) {
		setTitle(mContext.getString(strid));	
	}

	
	public void setContent(String content) {
		mTvContent.setDisplayText(content);
	}
	
	public void setContent(int strid) {
		setContent(mContext.getString(strid));	
	}
	
	/**
	 * Overrides the View method so the color lands on the inflated inner layout rather than on
	 * this RelativeLayout.
	 */
	public void setBackgroundColor(int color) {
		mLayout.setBackgroundColor(color);
	}
	
	public void setTitleBackgroundColor(int color) {
		mTvTitle.setBackgroundColor(color);
	}
	
	public void setContentColor(int color) {
		mTvContent.setDisplayTextColor(color);
	}
	
	public void setContentBackgroundColor(int color) {
		mTvContent.setBackgroundColor(color);
	}
	
	/**
	 * Only the content label becomes clickable, and the listener receives that label as its view,
	 * not this item.
	 */
	public void setOnClickListener(OnClickListener listener) {
		mTvContent.setClickable(true);
		mTvContent.setOnClickListener(listener);
	}

	@Override
	public void loadBitmap() {
	}

	@Override
	public void releaseBitmap() {		
	}	
	//----------------------------------------------------------------------
}
