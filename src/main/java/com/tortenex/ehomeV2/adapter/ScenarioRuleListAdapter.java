/*
 * Builds the rows of a list that shows the service's control rules for one scenario, each row with
 * an icon, a name and a switch showing whether the rule belongs to that scenario. refreshList
 * copies rules from the service. It skips Schedule rules and any later rule whose merge key is
 * already present, then sorts the rest by gateway MAC, type and index. Each ItemData caches its
 * own inflated row and ViewHolder until the next refresh releases them. Switch toggles go to the
 * registered IOnScenarioRuleChangedListener instead of changing the rule here, and callers call
 * notifyScenarioChanged to rebuild after a change.
 */
package com.tortenex.ehomeV2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.ehomeV2.ui.UISwitch;
import com.tortenex.service.CoreService;
import com.tortenex.service.Scenario;
import com.tortenex.service.controlrule.ControlItemType;
import com.tortenex.service.controlrule.ControlRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScenarioRuleListAdapter extends BaseAdapter {
	
	private StkLog Log = new StkLog("RuleListAdapter");
	
	private Context mContext;
	private CoreService _service;
	
	
	// UI
	private LayoutInflater mInflater;

	private IOnScenarioRuleChangedListener mOnScenarioRuleChangedListener;
	/**
	 * Guarded by its own monitor in every method that reads or rebuilds it; because it is also the
	 * lock object, the reference is assigned only in the constructor.
	 */
	private ArrayList<ItemData> mItemCollection;
	/**
	 * Scenario whose id indexes each rule's isScenario array, both when drawing the switch and
	 * when deciding whether a toggle is a real change.
	 */
	private Scenario mTargetScenario;
	
	
	public ScenarioRuleListAdapter(Context context, Scenario targetScenario, CoreService service){
		mContext = context;
		_service = service;
		mInflater = LayoutInflater.from(context);
		mItemCollection = new ArrayList<ItemData>();
		refreshList(targetScenario);
	}
	

	/**
	 * A null argument keeps the previously set scenario, so a rebuild does not need to pass it
	 * again.
	 */
	private void refreshList(Scenario targetScenario) {
		if(targetScenario != null){
			mTargetScenario = targetScenario;
		}
		
		
		synchronized(mItemCollection){

			
			// Drops cached rows and releases the image bitmaps of old holders before the list is
			// cleared, so the next getView inflates fresh rows for the new data.
			for(ItemData item:mItemCollection){
				item.view = null;
				if(item.holder != null){
					item.holder.clear();
				}
			}
			
			mItemCollection.clear();
			
			for(ControlRule rule:_service.getControlRuleCollection()){
				if(rule.type == ControlItemType.Schedule){
					// ignore schedule control rule
					continue;
				}
				
				
				// add control rule.
				// check rule of merger or not.
				boolean bSkipAddRule = false;
				// Only rules with a non-empty merge key are deduplicated: the first one met in the
				// service's order is kept and any later rule with an equal key is skipped, so
				// three rules sharing key "A" produce a single row. Sorting happens afterwards, so
				// which of them survives depends on the service collection's order.
				if(TextUtils.isEmpty(rule.mergeKey) == false){
					for(ItemData item:mItemCollection){
						if(item.rule.mergeKey.compareTo(rule.mergeKey)==0){
							bSkipAddRule = true;
							break;
						}
					}
				}
				
				if(bSkipAddRule == false){
					mItemCollection.add(new ItemData(rule));
				}
			}
			
			// Sorting after filtering means the positions given to getView follow ItemComparator
			// order, not the service order.
			Collections.sort(mItemCollection, new ItemComparator());

				
		} // synchronized mItemCollection
	} // refreshList
	

	@Override
	public int getCount(){
		synchronized(mItemCollection){	
			return mItemCollection.size();
		}
	}
	
	@Override
	public Object getItem(int position){
		synchronized(mItemCollection){
			// Returns the ControlRule for the row, not the ItemData wrapper.
			return mItemCollection.get(position).rule;
		}
	}
	
	@Override
	public long getItemId(int position){
		return position;
	}
	
	/**
	 * Rebuilds from the service and then tells the attached list to redraw; pass null to keep the
	 * current scenario.
	 */
	public void notifyScenarioChanged(Scenario targetScenario){
		refreshList(targetScenario);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ItemData target = null;
		
		
		synchronized(mItemCollection){
			// The lock is released after the item is picked, so the row is bound outside it; an
			// out-of-range position yields a blank inflated row instead of an exception.
			if(position < getCount()){
				target = mItemCollection.get(position);	
			}
		} // synchronized
		
		if(target == null){
			Log.e("ERROR!! Can't found position=%d", position);
			return mInflater.inflate(R.layout.row_scenario_rule, null);
			
		}
		
		
		// convertView is not used: each ItemData owns its row, so a row is inflated and wired once
		// per item and reused on later calls until refreshList clears it.
		if(target.view == null || target.holder == null){
			// init view.
			target.view = mInflater.inflate(R.layout.row_scenario_rule, null);
			target.holder = new ViewHolder();

			// map Id.
			target.holder.mImgType = (UIImage) target.view.findViewById(R.id.uiimg_type);
			target.holder.mImgPushmsg = (UIImage) target.view.findViewById(R.id.uiimg_pushmsg);
			target.holder.mLblName = (UILabel) target.view.findViewById(R.id.uilbl_name);
			target.holder.mSwitchEnable = (UISwitch) target.view.findViewById(R.id.uiswitch_enable);
			
			// setTag()
			final View curView = target.view;
			// The rule is stored on the row so the switch callback reads it at toggle time instead
			// of capturing target.
			curView.setTag(target.rule);
			
			target.holder.mSwitchEnable.setOnSwitchChangedListener(new UISwitch.IOnSwitchChangedListener() {
				
				@Override
				public void onChanged(boolean isOn) {
					ControlRule currentRule = (ControlRule)curView.getTag();
					// The scenario is read when the switch changes, so it reflects the latest
					// notifyScenarioChanged. A state equal to the stored flag is ignored, so only
					// real changes reach the listener, which is left to update the rule.
					if(currentRule.isScenario[mTargetScenario.id] == isOn){
						return;
					} 
					
					if(mOnScenarioRuleChangedListener != null){
						mOnScenarioRuleChangedListener.onChange(currentRule, isOn);
					}
				}
			});
		} // init
		
		
		try{
			// update view.
			{
				// Scene rules get the scene icon and never show the push-message image; other
				// rules show it only when isAlarmRule is set, using GONE so it takes no space.
				if(target.rule.type == ControlItemType.Scene){
					target.holder.mImgType.setImage(StretchMode.Uniform, R.drawable.ehome_v2_icon_scenario_scene);
					target.holder.mImgPushmsg.setVisibility(View.INVISIBLE);
				}
				else{
					target.holder.mImgType.setImage(StretchMode.Uniform, R.drawable.ehome_v2_icon_scenario_rule);
					target.holder.mImgPushmsg.setVisibility(target.rule.isAlarmRule ? View.VISIBLE : View.GONE);
				}
			}
		
			// Separate inner try blocks let a failure in the name binding be logged without
			// skipping the switch binding, and the reverse.
			try{
				if(TextUtils.isEmpty(target.rule.name)){
					target.holder.mLblName.setDisplayText(R.string.app_rule_list_no_name);
				}
				else{
					target.holder.mLblName.setDisplayText(target.rule.name);
				}
			}
			catch(Exception ex){
				Log.e(ex);
			}
			
			
			try{
				target.holder.mSwitchEnable.setOn(target.rule.isScenario[mTargetScenario.id]);
		
			}
			catch(Exception ex){
				Log.e(ex);
			}
			
		} catch(Exception ex){
			Log.e(ex);
		}
		
		return target.view;
	} // getView

	
	public void setOnScenarioRuleChangedListener(IOnScenarioRuleChangedListener listener){
		mOnScenarioRuleChangedListener = listener;
	}
	
	
	private class ViewHolder{
		public UIImage mImgType = null;
		public UIImage mImgPushmsg = null;
		public UILabel mLblName = null;
		
		public UISwitch mSwitchEnable = null;
	
		public ViewHolder(){
			
		}
		
		public void clear(){
			if(mImgType != null){
				mImgType.releaseBitmap();
			}
			mImgType = null;
			if(mImgPushmsg != null) {
				mImgPushmsg.releaseBitmap();
			}
			mImgPushmsg = null;
			mLblName = null;
			mSwitchEnable = null;

			
		}
	}
	
	private class ItemData{
		public View view = null;
		public ViewHolder holder = null;
	
		public ControlRule rule;
		
		public ItemData(ControlRule rule){
			this.rule = rule;
		}
	}
	public interface IOnScenarioRuleChangedListener{
		void onChange(ControlRule changedRule, boolean isTurnOn);
	}
	
	
	/**
	 * Orders rows by gateway MAC string first, so the rules of one gateway stay together, then by
	 * type, then by ascending index. Within a gateway, Schedule sorts before Rule and Rule before
	 * Scene; type pairs not covered by these checks fall through to the index comparison. Example:
	 * on the same gateway, a Rule with index 5 comes before a Scene with index 1, and two Rules
	 * with indexes 2 and 7 keep that order.
	 */
	public class ItemComparator implements Comparator<ItemData>{
		
		@Override
		public int compare(ItemData lhs, ItemData rhs) {
			
			// check gateway mac
			int compareRet = lhs.rule.mRuleMgr.getGateway().getMac().compareTo(rhs.rule.mRuleMgr.getGateway().getMac());
			if(compareRet != 0){
				return compareRet;
			}
			
			// check rule type
			if(lhs.rule.type != rhs.rule.type){
				if(lhs.rule.type == ControlItemType.Schedule && rhs.rule.type != ControlItemType.Schedule){
					return -1;
				}
				
				if(lhs.rule.type == ControlItemType.Rule && rhs.rule.type == ControlItemType.Schedule){
					return 1;
				}
				
				if(lhs.rule.type == ControlItemType.Scene && rhs.rule.type != ControlItemType.Scene){
					return 1;
				}
				
				if(lhs.rule.type == ControlItemType.Rule && rhs.rule.type == ControlItemType.Scene){
					return -1;
				}
			}
			
			// check rule index
			if(lhs.rule.index < rhs.rule.index){
				return -1;
			}
			else if(lhs.rule.index > rhs.rule.index){
				return 1;
			}
			
			return 0;
		}
	}
}
