/*
 * Lists the gateway serial strings that the service reports as controllable and shows each one as
 * a row. The list is sorted in ascending order. Swiping a row's main content left reveals a remove
 * button. refreshList rebuilds the list while holding the list's own lock; it runs in the
 * constructor and on every notifyDataSetChanged. Each row's ViewHolder animates the content's left
 * margin between 0 and minus _funcLayoutWidth, and the row's touch listener drags the margin by
 * hand until the drag reaches the fading-edge distance, then hands off to show or hide.
 * _preSlideHolder remembers the last swiped row, so swiping a different row or calling
 * hideFunction slides the earlier one back. The context must be an Activity that is also a
 * UIActivity.
 */
package com.tortenex.ehomeV2.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.GatewayInfoActivity;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.ehomeV2.ui.UITools;
import com.tortenex.service.CoreService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GatewayInfoAdapter extends BaseAdapter
{
	private StkLog Log = new StkLog("GatewayListAdapter");
	
	private class ViewHolder
	{
		public ViewGroup				vgMainContent = null;
		public UIImage					uiimgIcon = null;
		public UILabel					uilblName = null;
		/**
		 * showing and hiding are true while the matching animation runs; alreadyShowFunc is true
		 * once the content rests at the revealed position.
		 */
		public boolean					showing = false;
		public boolean					hiding = false;
		public boolean					alreadyShowFunc = false;
		
		public UIButton					uibtnSetAlias = null;
		public UIButton					uibtnRemove = null;
		
		private AnimatorSet				showAniSet = new AnimatorSet();
		private AnimatorSet				hideAniSet = new AnimatorSet();
		
		/**
		 * Slides the content from its current margin to minus _funcLayoutWidth over 250 ms; for
		 * example, at 3 px per dp it goes from 0 to -345.
		 */
		private void show()
		{
			if (showing)
				return;
			
			// Listeners are removed before cancelling, because cancel fires onAnimationEnd, and a
			// stale end listener would otherwise clear the flags of the animation about to start.
			hideAniSet.removeAllListeners();
			hideAniSet.cancel();
			showAniSet.removeAllListeners();
			showAniSet.cancel();
			
			showing = true;
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)vgMainContent.getLayoutParams();
			ValueAnimator animator = ValueAnimator.ofInt(layoutParams.leftMargin, 0 - _funcLayoutWidth);
			animator.addUpdateListener (new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					//Update Margin
					Integer value = (Integer)valueAnimator.getAnimatedValue();
					layoutParams.setMargins(value.intValue(), 0, 0, 0);
					vgMainContent.setLayoutParams(layoutParams);
				}
			});
			animator.setDuration(250);
			
			showAniSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					
					showing = false;
					alreadyShowFunc = true;
				}
			});
			showAniSet.play(animator);
			showAniSet.start();
		}
		
		/**
		 * Mirrors show, sliding the margin back to 0 and clearing alreadyShowFunc when it
		 * finishes.
		 */
		private void hide()
		{
			if (hiding)
				return;
			
			hideAniSet.removeAllListeners();
			hideAniSet.cancel();
			showAniSet.removeAllListeners();
			showAniSet.cancel();
			
			hiding = true;
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)vgMainContent.getLayoutParams();
			ValueAnimator animator = ValueAnimator.ofInt(layoutParams.leftMargin, 0);
			animator.addUpdateListener (new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					//Update Margin
					Integer value = (Integer)valueAnimator.getAnimatedValue();
					layoutParams.setMargins(value.intValue(), 0, 0, 0);
					vgMainContent.setLayoutParams(layoutParams);
				}
			});
			animator.setDuration(250);
			
			hideAniSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					
					hiding = false;
					alreadyShowFunc = false;
				}
			});
			hideAniSet.play(animator);
			hideAniSet.start();
		}
	}
	
	/**
	 * The row most recently dragged; it is slid back when another row starts being dragged or when
	 * hideFunction is called.
	 */
	private ViewHolder							_preSlideHolder = null;
	
	private Context								_context = null;
	private LayoutInflater						_inflater = null;
	private UITools								_uiTools = null;
	private ArrayList<String>					_itemCollection = new ArrayList<String>();
	private AdapterView.OnItemClickListener		_onItemClickListener = null;
	
	private int									_screenWidth = 0;
	/**
	 * _touchSlop is the smallest drag that counts as movement; _fadingEdge is the drag distance at
	 * which the row stops following the finger and animates to its end position.
	 */
	private int									_touchSlop = 0;
	private int									_fadingEdge = 0;
	private int									_funcLayoutWidth = 0;
	
	private boolean								_sliding = false;
	
	public GatewayInfoAdapter(Context context)
	{
		_context = context; 
		_inflater = LayoutInflater.from(context);
		_uiTools = new UITools(context, true);
		float oneDpPixel = _uiTools.DpToPx(1);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		_screenWidth = dm.widthPixels;
		
		ViewConfiguration vConf = ViewConfiguration.get(context);
		_touchSlop = vConf.getScaledTouchSlop();
		_fadingEdge = vConf.getScaledFadingEdgeLength();
		
		// 115 dp converted to pixels and floored, which is the distance the content slides to
		// expose the button.
		_funcLayoutWidth = (int)Math.floor(115.0f * oneDpPixel);
		
		refreshList();
	}
	
	private void refreshList()
	{
		synchronized(_itemCollection)
		{
			// The list is cleared first, so an unavailable service leaves it empty and the list
			// shows no rows.
			_itemCollection.clear();
			CoreService service = ((UIActivity)_context).getService();
			if (service == null)
				return;
			
			for (String gwSn : service.getCtrlableGateway()) {
				_itemCollection.add(gwSn);
			}
			
			// Plain String ordering, so "10" sorts before "9".
			Collections.sort(_itemCollection, new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
		}
	}
	
	@Override
	public int getCount()
	{
		synchronized(_itemCollection)
		{
			return _itemCollection.size();
		}
	}

	@Override
	public Object getItem(int position)
	{
		synchronized(_itemCollection)
		{
			return _itemCollection.get(position);
		}
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift after the list is re-sorted or an item is
		// removed.
		return position;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		_onItemClickListener = listener;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		//Refresh list
		refreshList();
		// The list is refreshed before observers are notified, so they read the new contents.
		super.notifyDataSetChanged();
	}

	public boolean isSliding()
	{
		// True from the first accepted drag move until the finger lifts or the gesture is
		// cancelled.
		return _sliding;
	}
	
	public void hideFunction()
	{
		if (_preSlideHolder != null)
		{
			_preSlideHolder.hide();
			_preSlideHolder = null;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		String gwSn = null;
		synchronized (_itemCollection)
		{
			// getCount locks the same object again, which is allowed because Java monitors are
			// reentrant.
			if (position < getCount())
				gwSn = _itemCollection.get(position);
		}

		// The row is still bound with an empty name rather than skipped.
		if (TextUtils.isEmpty(gwSn))
			Log.e("ERROR!! Can't found item in position=%d", position);
		
		ViewHolder holder = null;
		try
		{
			// Listeners are attached only when a row is inflated; recycled rows keep them, so
			// per-row data is read from tags when an event fires.
			if (convertView != null)
			{
				holder = (ViewHolder)convertView.getTag();
			}
			else
			{
				convertView = _inflater.inflate(R.layout.row_gateway_info, null);
				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.vgMainContent = (ViewGroup)convertView.findViewById(R.id.vg_main_content);
				holder.uiimgIcon = (UIImage)convertView.findViewById(R.id.uiimg_icon);
				holder.uilblName = (UILabel)convertView.findViewById(R.id.uilbl_name);
				
				holder.uibtnRemove = (UIButton)convertView.findViewById(R.id.uibtn_remove);
				
				//Change width
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(_screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				holder.vgMainContent.setLayoutParams(layoutParams);

				holder.uibtnRemove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This cast requires the hosting activity to be a GatewayInfoActivity.
						final GatewayInfoActivity act = (GatewayInfoActivity)v.getContext();
						// The tag is set on every bind, so it holds the serial of the row
						// currently shown.
						final String gatewayMac = (String)v.getTag();
						Tools.showConfirmDialog(act, R.string.app_gw_list_remove_confirm_title, String.format(act.getString(R.string.app_gw_list_remove_confirm), gatewayMac), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CoreService service = ((UIActivity)_context).getService();
								if (service == null)
									return;
								
								service.removeCtrlableGateway(gatewayMac);
								// The activity is flagged for reconnect, and the list is rebuilt
								// from the service so the removed gateway disappears.
								act._needReconnect = true;
								notifyDataSetChanged();
							}
						}, null);
					}
				});
				
				convertView.setOnTouchListener(new View.OnTouchListener() {
					private int initialX = 0;
					private int initialMargin = 0;
					private boolean moved = false;
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						// The listener always returns true, so the row consumes every touch event.
						boolean consumedTouch = true;
						ViewHolder holder = (ViewHolder)v.getTag();
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							//Record touch coordinate.
							initialX = (int)event.getX();
							//Record margin-left
							RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)holder.vgMainContent.getLayoutParams();
							initialMargin = layoutParam.leftMargin;
							// The flags are reset at each touch-down, so the checks on move start
							// fresh for the new gesture.
							holder.showing = false;
							holder.hiding = false;
							moved = false;
						}
						else if (event.getAction() == MotionEvent.ACTION_MOVE)
						{
							int motionX = (int)event.getX() - initialX;

							// Moves are ignored while an animation is running.
							if (holder.showing || holder.hiding)
								return true;
							
							// A closed row reacts only to left drags (negative motionX), and an
							// open row only to right drags.
							if (holder.alreadyShowFunc == false)
							{
								if (motionX > 0)
									return true;
							}
							else
							{
								if (motionX < 0)
									return true;
							}
			
							//Check distance by _touchSlop, if less than the minimum, just skip drawing. 
							int actualDis = Math.abs(motionX);
							if (actualDis < _touchSlop)
								return true;
							
							if (_preSlideHolder != null && _preSlideHolder != holder)
								_preSlideHolder.hide();

							_preSlideHolder = holder;
							_sliding = true;
							
							moved = true;
							// Drags past the fading edge are clamped; for example, with an edge of
							// 36 and motionX of -50, the value becomes -36 and show() runs.
							if (actualDis > _fadingEdge)
							{
								if (motionX >= 0)
									motionX = _fadingEdge;
								else
									motionX = 0 - _fadingEdge;
								actualDis = _fadingEdge;
							}
							
							if (actualDis >= _fadingEdge)
							{
								if (motionX > 0)
									holder.hide();
								else
									holder.show();
								return true;
							}
							
							
							// Below the edge the content follows the finger; for example, with a
							// slop of 8, a starting margin of 0 and motionX of -20, the margin
							// becomes -20.
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.vgMainContent.getLayoutParams();
							layoutParams.setMargins(initialMargin + motionX, 0, 0, 0);
							holder.vgMainContent.setLayoutParams(layoutParams);
						}
						else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						{
							_sliding = false;
							// On release, a row that is neither open nor opening slides back to 0.
							if (holder.alreadyShowFunc == false && holder.showing == false)
								holder.hide();
						}

						return consumedTouch;
					}
				});
			}
		
			holder.uiimgIcon.setImage(StretchMode.Uniform, R.drawable.ehome_v2_icon_gateway);
			holder.uilblName.setDisplayText(gwSn);
			// The serial is stored on the remove button so its click handler knows which gateway
			// to remove.
			holder.uibtnRemove.setTag(gwSn);
		}
		catch (Exception e)
		{
			// On failure the error is logged and the view is returned as it stands.
			Log.e(e);
		}

		return convertView;
	}
}
