/*
 * Builds the editable row list for one scene: one row per visible, scene-capable command OID found
 * on every node the service knows, sorted by product id, MAC and OID id. setScene first builds
 * working ControlRule objects from the scene's rules into sceneArray. refreshList then rebuilds
 * the rows and, for each action in those rules, marks its OID as included and presets its value.
 * getView builds and caches one row view per item, and wires a checkbox button plus a slider,
 * spinner or switch that write back into the item's include flag or val string. Access to
 * mItemCollection is synchronized on the list itself.
 */
package com.tortenex.ehomeV2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.ehomeV2.ui.UISwitch;
import com.tortenex.service.CoreService;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.controlrule.RuleBehavior;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.property.OID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EditSceneAdapter extends BaseAdapter {

	private StkLog Log = new StkLog("EditSceneAdapter");
	private CoreService _service;
	/**
	 * New ControlRule objects constructed from the scene's rules, kept apart from the service's
	 * own collection entries.
	 */
	private ArrayList<ControlRule> sceneArray = new ArrayList<ControlRule>();
	private ControlRule scene;
	
	/**
	 * One ItemData per listed OID, kept sorted by ItemComparator.
	 */
	private ArrayList<ItemData> mItemCollection;

	
	private LayoutInflater mInflater;
	private Context mContext;

    public EditSceneAdapter(Context context, ControlRule argScene, CoreService argSrv)
    {
    	mContext = context;
    	_service = argSrv;
    	mInflater = LayoutInflater.from(context);

    	mItemCollection = new ArrayList<ItemData>();
    	
    	// setScene must run before refreshList, because refreshList reads sceneArray to mark
    	// included rows.
    	setScene(argScene);
    	refreshList();
    }
    private void setScene(ControlRule argScene)
    {
    	// Cleared before the null check, so a null scene leaves no rules and no row starts
    	// included.
    	sceneArray.clear();
    	this.scene = argScene;

    	if(scene == null){
    		return;
    	}

    	// A non-empty mergeKey groups several rules into one scene. Every rule in the service
    	// whose mergeKey is string-equal gets a working copy, the scene itself included if it is
    	// in that collection.
    	if(this.scene.mergeKey.length() > 0){
    		for(ControlRule rule : _service.getControlRuleCollection()){
    			if(rule.mergeKey.compareTo(this.scene.mergeKey) == 0){
    				ControlRule newRule = new ControlRule(rule.mRuleMgr, rule);
    				// Marks the working copy as an existing rule rather than a new one.
    				newRule.mIsNew = false;
    				// The flags are copied element by element. The bound comes from the new rule's
    				// array, so the source array must be at least as long.
    				for(int i=0; i<newRule.isScenario.length ; i++){
    					newRule.isScenario[i] = rule.isScenario[i];
    				}
    				sceneArray.add(newRule);
    			}
    		}
    	}else{
    		ControlRule newRule = new ControlRule(scene.mRuleMgr, this.scene);
    		newRule.mIsNew = false;
    		for(int i=0; i<newRule.isScenario.length ; i++){
    			newRule.isScenario[i] = this.scene.isScenario[i];
    		}
    		sceneArray.add(newRule);
    	}
    }
    public ControlRule getExistScene()
    {
    	return scene;
    }
    public ArrayList<ControlRule> getSceneArray()
    {
    	return this.sceneArray;
    }
    private void refreshList()
    {
    	synchronized(this.mItemCollection)
    	{
			//--- Clear
			for(ItemData id : this.mItemCollection){
				// The cached view is dropped and clear() releases the icon bitmap before the items
				// are discarded.
				id.view = null;
				if(id.holder != null) id.holder.clear();
			}
			this.mItemCollection.clear();
			
			//--- Add
			for(Node aNode : _service.getNodeCollection()){
				for(OID oid: OID.getAllOptionalCommand(aNode)){
					// Only OIDs flagged as scene items and visible get a row.
					if(!oid.getIsSceneItem()) continue;
					if(!oid.isVisible()) continue;
					
					ItemData id = new ItemData(oid);
					this.mItemCollection.add(id);
				}
			}
			
			//--- Sort
			Collections.sort(mItemCollection, new ItemComparator());
    	}
    	
		//--- Set exist rule data
		for(ControlRule rule: sceneArray){
			// Runs outside the synchronized block. setInclude and setValue match by OID reference,
			// so an action marks a row only if its OID is the same object the node collection
			// returned.
			for(RuleBehavior rb: rule.actionList){
				// Holders are null right after a rebuild, so this only sets the flag; styling is
				// applied later in getView.
				setInclude(rb.oid, true);
				setValue(rb.oid, rb.val);
			}
		}
    }
    @Override
    public int getCount() {
    	synchronized(this.mItemCollection)
    	{
    		return this.mItemCollection.size();
    	}
    }
    public boolean isInclude(int index)
    {
    	synchronized(this.mItemCollection)
    	{
    		ItemData id = this.mItemCollection.get(index);
    		return id.isInclude;
    	}
    }
    public String getValue(int index)
    {
    	synchronized(this.mItemCollection)
    	{
    		ItemData id = this.mItemCollection.get(index);
    		return id.val;
    	}
    }
    @Override
    public Object getItem(int index) {
    	synchronized(this.mItemCollection)
    	{
    		ItemData id = this.mItemCollection.get(index);
    		return id.oid;
    	}
    }
    /**
     * Rebuilds every row from the service and sceneArray. Include flags and values changed through
     * row widgets, but not written into sceneArray, are reset.
     */
    public void notifyChanged()
    {
    	refreshList();
    	this.notifyDataSetChanged();
    }
    /**
     * Finds the first item holding this exact OID object and sets its flag. If its row is already
     * built, it swaps the check images, enables or disables the value widgets and recolors the
     * background. An unknown OID changes nothing.
     */
    private void setInclude(OID oid, boolean isInclude)
    {
    	for(ItemData id: this.mItemCollection)
    	{
    		if(id.oid != oid) continue;
    		
    		if(isInclude == false){
            	id.isInclude = false;
            	if(id.holder != null){
            		id.holder.mImgChecked.setVisibility(View.GONE);
            		id.holder.mImgUncheck.setVisibility(View.VISIBLE);
            		id.holder.mSwitch.setEnabled(false);
            		id.holder.mSlider.setEnabled(false);
            		id.holder.mSpinner.setEnabled(false);
            		id.holder.mLblBkgd.setBackgroundColor(Color.parseColor("#90FFFFFF"));
            		id.holder.mLblBkgd.setBorderColor(Color.parseColor("#90FFFFFF"));
            	}
    		}else{
            	id.isInclude = true;
            	if(id.holder != null){
            		id.holder.mImgChecked.setVisibility(View.VISIBLE);
            		id.holder.mImgUncheck.setVisibility(View.GONE);
            		id.holder.mSwitch.setEnabled(true);
            		id.holder.mSlider.setEnabled(true);
            		id.holder.mSpinner.setEnabled(true);
            		id.holder.mLblBkgd.setBackgroundColor(Color.parseColor("#FFFF00"));
            		id.holder.mLblBkgd.setBorderColor(Color.parseColor("#f05a23"));
            	}
    		}
    		break;
    	}
    }
    /**
     * Reference match on the OID; only the first match is updated and an unknown OID is ignored.
     */
    public void setValue(OID oid, String val)
    {
    	for(ItemData id: this.mItemCollection)
    	{
    		if(id.oid == oid){
            	id.val = val;
    			break;
    		}
    	}
    	
    }
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	ItemData id = null; 
    	
    	synchronized(this.mItemCollection)
    	{
        	// An out-of-range position yields a fresh, unbound row instead of throwing.
        	if(position < getCount()) {
            	id = this.mItemCollection.get(position);
    		}
    	}
    	
    	if(id == null)
    	{
    		Log.e("ERROR!! Can't found position=%d", position);
    		return mInflater.inflate(R.layout.row_edit_scene, null);
    	}
    	
        // we need to construct the view
        if (id.view == null || id.holder == null) {
            id.view = mInflater.inflate(R.layout.row_edit_scene, null);
            
            // set view holder for optimization
            id.holder = new ViewHolder();
            id.holder.mLblBkgd = (UILabel) id.view.findViewById(R.id.uilbl_bkgd);
            id.holder.mImgIcon = (UIImage) id.view.findViewById(R.id.uiimg_icon);
            id.holder.mLblAlias = (UILabel) id.view.findViewById(R.id.uilbl_alias);
            id.holder.mLblOid = (UILabel) id.view.findViewById(R.id.uilbl_oid);
            id.holder.mSwitch = (UISwitch) id.view.findViewById(R.id.uiswitch_enable);
            id.holder.mSpinner = (Spinner) id.view.findViewById(R.id.spinner_multi_action);
            id.holder.mSlider = (SeekBar) id.view.findViewById(R.id.uislider);
            id.holder.mImgUncheck = (UIImage) id.view.findViewById(R.id.uiimg_uncheck);
            id.holder.mImgChecked = (UIImage) id.view.findViewById(R.id.uiimg_checked);
            id.holder.mBtnTouch = (UIButton) id.view.findViewById(R.id.uibtn_touch);
            // The tag carries the item, so the shared listener knows which row was tapped.
            id.holder.mBtnTouch.setTag(id);
            id.holder.mBtnTouch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ItemData target = (ItemData) v.getTag();
					// Toggles the row between included and excluded.
					setInclude(target.oid, !target.isInclude);
				}
			});
            
            id.holder.mImgIcon.setImage(StretchMode.Uniform, id.oid.getOwner().getIconResId());
            id.holder.mLblAlias.setDisplayText(id.oid.getOwner().getAlias());
            id.holder.mLblOid.setDisplayText(id.oid.getName());
            
            if(id.oid.isRangeType()){
            	id.holder.mSlider.setVisibility(View.VISIBLE);
            	id.holder.mSwitch.setVisibility(View.GONE);
            	id.holder.mSpinner.setVisibility(View.GONE);
            	id.holder.mSliderMin = id.oid.getMin();
            	id.holder.mSlider.setTag(id);
            	// The slider runs from 0 to max-min, and progress is the offset from min. With min
            	// 10 and max 110 the slider max is 100, and progress 40 stores val "50".
            	id.holder.mSlider.setMax( (id.oid.getMax() - id.oid.getMin()) );
            	id.holder.mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				
    				@Override
    				public void onStopTrackingTouch(SeekBar seekBar) {
    				}
    				
    				@Override
    				public void onStartTrackingTouch(SeekBar seekBar) {
    				}
    				
    				@Override
    				public void onProgressChanged(SeekBar slider, int progress,
    						boolean fromUser) {
    					
    					ItemData target = (ItemData) slider.getTag();
    					
    					// Percentage of the slider's travel, rounded and capped at 100. Progress
    					// 40 of 100 gives 40, shown as the OID name followed by ": 40%" with the
    					// number padded to three characters.
    					float rate = Math.round( (float)slider.getProgress() / (float)slider.getMax() * 100 );
    					if(rate > 100) rate = 100f;
    					
    					target.holder.mLblOid.setDisplayText(String.format("%s:%3.0f%%", target.oid.getName(), rate));
    					target.val = String.valueOf(target.oid.getMin() + slider.getProgress());
    				}
    			});
            	// Value widgets start disabled; setInclude enables them once the row is included.
            	id.holder.mSlider.setEnabled(false);
            }
            else{
            	// Plain actions and push buttons carry no value widget; only the include toggle
            	// applies to them.
            	if(id.oid.getCommandType() == OID.CommandType.ActionNoSubItem ||
            		id.oid.getCommandType() == OID.CommandType.PushButton){
		            id.holder.mSlider.setVisibility(View.GONE);
		            id.holder.mSwitch.setVisibility(View.GONE);
		            id.holder.mSpinner.setVisibility(View.GONE);

            	}else if(id.oid.cmdActionArray != null){
	            id.holder.mSlider.setVisibility(View.GONE);
	            id.holder.mSwitch.setVisibility(View.GONE);
	            id.holder.mSpinner.setVisibility(View.VISIBLE);

	            // The spinner shows each action's toString, and picking one stores that action's
	            // data string into val.
	            id.holder.mSpinner.setTag(id);
	            ArrayList<String> list = new ArrayList<String>();
	            for(int i=0 ; i<id.oid.cmdActionArray.length ; i++){
	            	list.add(id.oid.cmdActionArray[i].toString());
	            }
	            ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, list);
	            actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            id.holder.mSpinner.setAdapter(actionAdapter);
	            id.holder.mSpinner.setEnabled(false);
	            id.holder.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
					@Override
					public void onItemSelected(AdapterView<?> spinner, View v, int position,
							long id) {

						ItemData target = (ItemData) spinner.getTag();
						target.val = target.oid.cmdActionArray[position].data;
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
	            	
	            });
            }else{
	            id.holder.mSlider.setVisibility(View.GONE);
	            id.holder.mSpinner.setVisibility(View.GONE);
	            id.holder.mSwitch.setVisibility(View.VISIBLE);
	            id.holder.mSwitch.setTag(id);
	            id.holder.mSwitch.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			            ItemData target = (ItemData) v.getTag();
			            // Switch on stores "1" and off stores "0".
			            target.val = ((UISwitch)v).isOn()? "1":"0";
					}
				});
	            id.holder.mSwitch.setEnabled(false);
	    		}
            }

        }
        
       // Pushes the current val back into the widgets on every call. A val that does not parse as
       // an integer is caught and logged here.
       try{
		    if(id.oid.isRangeType()){
		    	// Inverse of the slider listener: val "50" with min 10 sets progress 40.
		    	id.holder.mSlider.setProgress( (Integer.parseInt(id.val)- id.oid.getMin()) );
		    }else{
		        if(id.oid.cmdActionArray != null){
		        	for(int i=0 ; i<id.oid.cmdActionArray.length ; i++){
		        		// Selects the action whose data equals val; if several match, the last one
		        		// wins, and when none matches the selection is left as is.
		        		if(id.oid.cmdActionArray[i].data.compareTo(id.val) == 0){
		        			id.holder.mSpinner.setSelection(i);
		        		}
		        	}
		        }
		        else{
		        	// Any value other than "0" shows the switch as on.
		        	id.holder.mSwitch.setOn(id.val.compareTo("0")==0?false:true);
		        }
		    }
		    id.holder.mImgIcon.setImage(StretchMode.Uniform, id.oid.getOwner().getIconResId());
		    id.holder.mLblAlias.setDisplayText(id.oid.getOwner().getAlias());
		    
			// Reapplies the include styling to a reused view, including enabling or disabling its
			// widgets.
			setInclude(id.oid, id.isInclude);
			
			// Range rows keep the percentage label set by the slider listener.
			if(!id.oid.isRangeType()) id.holder.mLblOid.setDisplayText(id.oid.getName());
		}catch(Exception e){
			Log.e(e);
		}
       	
        return id.view;
	}
	/**
	 * Caches the row's widget lookups so findViewById runs once per row.
	 */
	private class ViewHolder {
		public UILabel mLblBkgd;
		public UIImage mImgIcon;
		public UILabel mLblAlias;
		public UILabel mLblOid;
        public UISwitch mSwitch;
        public Spinner mSpinner;
        public SeekBar mSlider;
        public int mSliderMin;
        public int mSliderValue;
        public UIImage mImgChecked;
        public UIImage mImgUncheck;
        public UIButton mBtnTouch;
        
        public ViewHolder() {
        }
        
        /**
         * Releases the icon bitmap and drops the icon and label references; the other widget
         * references are kept.
         */
        public void clear()
        {
        	if(mImgIcon != null) mImgIcon.releaseBitmap();
        	mImgIcon = null;
        	mLblAlias = null;
        	mLblOid = null;
        }
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
   /**
    * Per-row state: the OID, whether it is part of the scene, its value as a string, and the
    * cached view and holder.
    */
   private class ItemData
   {
    	public OID	 oid;
    	public boolean isInclude;
    	public String val;
    	public View view = null;
    	public ViewHolder holder = null;
	
    	public ItemData(OID oid){
    		this.oid = oid;
    		this.isInclude = false;
    		// The starting value depends on the kind of command: min for a range, "" for an action
    		// list, "0" for a switch or plain action.
    		if(oid.isRangeType()){
    			this.val = String.valueOf(oid.getMin());
    		}else if(oid.cmdActionArray != null){
    			this.val = "";
    		}else{
    			this.val = "0";
    		}
    	}
	
   }
   /**
    * Orders rows by owner product id, then by owner MAC string, then by OID id. It returns 0 only
    * when all three are equal, for example the same OID on the same device.
    */
   public class ItemComparator implements Comparator<ItemData>
   {
	    @Override
	    public int compare(ItemData lhs, ItemData rhs) {
	        if (lhs.oid.getOwner().getProductId() < rhs.oid.getOwner().getProductId()) 
	        {
	                return -1;
	        }
	        if (lhs.oid.getOwner().getProductId() > rhs.oid.getOwner().getProductId()) 
	        {
	                return 1;
	        }
	        int cmp = lhs.oid.getOwner().getMac().compareTo( rhs.oid.getOwner().getMac());

	        if (cmp != 0) 
	                return cmp;

	        if (lhs.oid.getID() < rhs.oid.getID()) 
			{
			        return -1;
			}
			if (lhs.oid.getID() > rhs.oid.getID()) 
			{
			        return 1;
			}

	        return 0;
	    }
   }
}
