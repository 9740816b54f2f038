/*
 * Lays out the service's Scene rules as shortcut buttons, three per list row. refreshList collects
 * only Scene rules, sorts them by gateway MAC and index, and packs them into ItemData rows whose
 * unused slots are null. getView inflates and caches one row view per ItemData, tags each button
 * with its scene and hides empty slots. A button click hands the tagged ControlRule to the
 * registered OnSceneShortcutListener, and notifySceneChanged rebuilds the rows and redraws the
 * list.
 */
package com.tortenex.ehomeV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.service.CoreService;
import com.tortenex.service.controlrule.ControlItemType;
import com.tortenex.service.controlrule.ControlRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SceneShortcutListAdapter extends BaseAdapter {
	
	private StkLog Log = new StkLog("SceneShortcutListAdapter");
	
	private Context mContext;
	private CoreService _service;
	
	// UI
	private LayoutInflater mInflater;
	
	private OnSceneShortcutListener mOnSceneShortcutListener;
	/**
	 * Serves as both the row list and the lock that guards it; each element is one visual row of
	 * up to three scenes.
	 */
	private ArrayList<ItemData> mItemCollection;

	
	
	public SceneShortcutListAdapter(Context context, CoreService service) {
		mContext = context;
		_service = service;
		mInflater = LayoutInflater.from(context);
		mItemCollection = new ArrayList<ItemData>();
		refreshList();
	}
	
	private void refreshList(){
		synchronized(mItemCollection){

			// Cached row views are dropped so getView builds new rows whose button tags match the
			// regrouped scenes; ViewHolder.clear has an empty body, so nulling the view is what
			// forces the rebuild.
			for(ItemData item:mItemCollection){
				item.view = null;
				if(item.holder != null){
					item.holder.clear();
				}
			}
			
			mItemCollection.clear();
			
			ArrayList<ControlRule> targetRules = new ArrayList<ControlRule>();
			for(ControlRule rule:_service.getControlRuleCollection()){
				if(rule.type != ControlItemType.Scene){
					// ignore other rule
					continue;
				}
				
				targetRules.add(rule);
			}
			
			// sort rules
			Collections.sort(targetRules, new ItemComparator());
			
			
			
			// split rules into rows of three
			// add item data
			int ruleIndex1, ruleIndex2, ruleIndex3;
			ControlRule rule1, rule2, rule3;
			
			
			// The row count is the size divided by three, rounded up: 7 scenes give ceil(2.33) = 3
			// rows, the last holding only the 7th scene with slots 2 and 3 null; zero scenes give
			// no rows. Each pass takes indexes 3i, 3i+1 and 3i+2 and leaves out-of-range slots
			// null.
			for(int index = 0; index < (int)Math.ceil(targetRules.size() / 3f); index++){
				ruleIndex1 = index * 3;
				ruleIndex2 = ruleIndex1 + 1;
				ruleIndex3 = ruleIndex2 + 1;
				
				rule1 = null;
				rule2 = null;
				rule3 = null;
				
				if(ruleIndex1 < targetRules.size()){
					rule1 = targetRules.get(ruleIndex1);
				}
				
				if(ruleIndex2 < targetRules.size()){
					rule2 = targetRules.get(ruleIndex2);
				}
				
				if(ruleIndex3 < targetRules.size()){
					rule3 = targetRules.get(ruleIndex3);
				}
				
				
				mItemCollection.add(new ItemData(rule1, rule2, rule3));
				
			}
			
		} //synchronized
	}

	@Override
	public int getCount() {
		synchronized(mItemCollection){
			return mItemCollection.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized(mItemCollection){
			// Returns the whole ItemData row, not a single ControlRule.
			return mItemCollection.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Call after scenes change in the service so the grouping is rebuilt and the list redraws.
	 */
	public void notifySceneChanged(){
		refreshList();
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ItemData target = null;
		
		
		synchronized(mItemCollection){
			if(position < getCount()){
				target = mItemCollection.get(position);	
			}
		} // synchronized
		
		if(target == null){
			Log.e("ERROR!! Can't found position=%d", position);
			return mInflater.inflate(R.layout.row_scene_shortcut, null);
			
		}
		
		// convertView is ignored; each row's ItemData keeps its own inflated view, built once and
		// kept until the next refresh.
		if(target.view == null || target.holder == null){
			// init view.
			target.view = mInflater.inflate(R.layout.row_scene_shortcut, null);
			target.holder = new ViewHolder();

			// map Id.
			target.holder.vgShortcut1 = (ViewGroup) target.view.findViewById(R.id.vg_shortcut1);
			target.holder.vgShortcut2 = (ViewGroup) target.view.findViewById(R.id.vg_shortcut2);
			target.holder.vgShortcut3 = (ViewGroup) target.view.findViewById(R.id.vg_shortcut3);
			
			target.holder.tvShortcut1 = (TextView) target.view.findViewById(R.id.lbl_shortcut1);
			target.holder.tvShortcut2 = (TextView) target.view.findViewById(R.id.lbl_shortcut2);
			target.holder.tvShortcut3 = (TextView) target.view.findViewById(R.id.lbl_shortcut3);
			
			final UIButton btnShortcut1 = (UIButton) target.view.findViewById(R.id.uibtn_shortcut1);
			// Each button's tag is set once when the row is built and matches its slot, because a
			// refresh discards the row view. The click reads the tag, not the position, so the
			// rule passed on is the one in that slot; an empty slot gets a null tag, but its group
			// is hidden below.
			btnShortcut1.setTag(target.scene1);
			btnShortcut1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mOnSceneShortcutListener != null){
						mOnSceneShortcutListener.onClicked((ControlRule)v.getTag());
					}
				}
			});
			
			final UIButton btnShortcut2 = (UIButton) target.view.findViewById(R.id.uibtn_shortcut2);
			btnShortcut2.setTag(target.scene2);
			btnShortcut2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mOnSceneShortcutListener != null){
						mOnSceneShortcutListener.onClicked((ControlRule)v.getTag());
					}
				}
			});
			
			final UIButton btnShortcut3 = (UIButton) target.view.findViewById(R.id.uibtn_shortcut3);
			btnShortcut3.setTag(target.scene3);
			btnShortcut3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mOnSceneShortcutListener != null){
						mOnSceneShortcutListener.onClicked((ControlRule)v.getTag());
					}
				}
			});

			
			
		} // init
		
		try{
			// A missing scene makes its group INVISIBLE rather than GONE, so the filled slots keep
			// their column positions in a short last row.
			if(target.scene1 != null){
				// set scene1 Name.
				target.holder.vgShortcut1.setVisibility(View.VISIBLE);
				
				target.holder.tvShortcut1.setText(target.scene1.name);
			}
			else{
				// unset scene1 Name.
				target.holder.vgShortcut1.setVisibility(View.INVISIBLE);
			}
			
			
			if(target.scene2 != null){
				// set scene2 Name.
				target.holder.vgShortcut2.setVisibility(View.VISIBLE);
				target.holder.tvShortcut2.setText(target.scene2.name);
			}
			else{
				// unset scene2 Name.
				target.holder.vgShortcut2.setVisibility(View.INVISIBLE);
			}
			
			
			if(target.scene3 != null){
				// set scene3 Name.
				target.holder.vgShortcut3.setVisibility(View.VISIBLE);
				target.holder.tvShortcut3.setText(target.scene3.name);
			}
			else{
				// unset scene3 Name.
				target.holder.vgShortcut3.setVisibility(View.INVISIBLE);
			}
			
			
		} catch(Exception ex) {
			Log.e(ex);
		}
		
		
		return target.view;
	}
	
	
	public void setOnSceneShortcutListener(OnSceneShortcutListener listener){
		mOnSceneShortcutListener = listener;
	}
	
	
	

	
	/**
	 * Holds the slot containers and labels, mapped once per row; clear has no body, so refreshList
	 * relies on nulling the row view to force new rows.
	 */
	private class ViewHolder{

		public ViewGroup vgShortcut1, vgShortcut2, vgShortcut3;
		public TextView tvShortcut1, tvShortcut2, tvShortcut3;
		
		
		
		public ViewHolder(){
			
		}
		
		public void clear(){	

		}
	}

	
	private class ItemData{
		public ControlRule scene1, scene2, scene3;
		
		public View view = null;
		public ViewHolder holder = null;
	
		public ItemData(ControlRule scene1, ControlRule scene2, ControlRule scene3  ){
			this.scene1 = scene1;
			this.scene2 = scene2;
			this.scene3 = scene3;
		}
	}
	
	
	/**
	 * Groups scenes by gateway MAC string and then orders them by ascending index: scenes on MAC
	 * "A" with indexes 3 and 1 come out as 1, 3, before any scene on MAC "B".
	 */
	public class ItemComparator implements Comparator<ControlRule>{
		
		@Override
		public int compare(ControlRule lhs, ControlRule rhs) {
			
			
			// check gateway mac
			int compareRet = lhs.mRuleMgr.getGateway().getMac().compareTo(rhs.mRuleMgr.getGateway().getMac());
			if(compareRet != 0){
				return compareRet;
			}
			
			// check rule index
			if(lhs.index < rhs.index){
				return -1;
			}
			else if(lhs.index > rhs.index){
				return 1;
			}
			
			return 0;
		}
	}
}
