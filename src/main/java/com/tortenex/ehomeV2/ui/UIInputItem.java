/*
 * Compound row inflated from ib_input_item: a title TextView beside a Button that shows a value.
 * The click listener and background colour go to the inner views rather than this layout. The
 * bitmap hooks are empty because nothing is drawn here.
 */
package com.tortenex.ehomeV2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.interfaces.IEHomeV2UI;

public class UIInputItem extends RelativeLayout implements IEHomeV2UI  {

	private static StkLog Log = new StkLog("UIInputItem");

	private Context mContext;
    private UITools mUITools;

	private TextView mTvTitle;
	private Button mButton;
	private RelativeLayout mLayout;

	public UIInputItem(Context context) {
		super(context); 
		initView(context);
	}
	public UIInputItem(Context context, AttributeSet attrs) {  
		super(context, attrs);
		initView(context);

		TypedArray taArr = context.obtainStyledAttributes(attrs, R.styleable.UIInputItem);  
		try {
			// Attribute index 0 holds the title.
			String title = taArr.getString(0);
			mTvTitle.setText(title);
	    } catch (Exception e) {
			Log.e(e);
	    } finally {  
	        taArr.recycle();  
	    }
	}

	private void initView(Context context) {
        mContext = context;

	    // An activity context shares its UITools; any other context gets its own instance.
	    if (!(context instanceof UIActivity)) {
            mUITools = new UITools(getContext(), true);
        } else {
            mUITools = ((UIActivity) getContext())._uiTools;
        }

	    LayoutInflater.from(context).inflate(R.layout.ib_input_item, this, true);
		mLayout = (RelativeLayout)findViewById(R.id.layout);
		mTvTitle = (TextView)findViewById(android.support.v4.R.id.title);
		mButton = (Button)findViewById(R.id.button);
	}

	public void setTitle(String title) {
		mTvTitle.setText(title);
	}

	public void setTitle(int titleId) {
		setTitle(mContext.getString(titleId));
	}

	public void setValue(String value) {
		mButton.setText(value);
	}

	/**
	 * The value is whatever text the button shows.
	 */
	public String getValue() {
		return mButton.getText().toString();
	}

	@Override
	public void setBackgroundColor(int bkgdColor) {
		mLayout.setBackgroundColor(bkgdColor);
	}

	@Override
	public void setOnClickListener(android.view.View.OnClickListener listener) {
		mButton.setOnClickListener(listener);
	}

	@Override
	public void releaseBitmap() {}
	@Override
	public void loadBitmap() {}
}
