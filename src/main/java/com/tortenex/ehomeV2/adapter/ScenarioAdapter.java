/*
 * Lists the visible scenarios as clickable rows, with an empty placeholder entry before the first
 * and after the last. refreshList fills the shared item collection under its lock. getView
 * inflates and caches one row per item and binds the icon and localized name only for real
 * scenarios. Row clicks are forwarded to an external AdapterView.OnItemClickListener.
 */
package com.tortenex.ehomeV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.service.CoreService;
import com.tortenex.service.Scenario;
import com.tortenex.service.node.Node;

import java.util.ArrayList;

public class ScenarioAdapter extends BaseAdapter {
    
    protected StkLog Log = new StkLog(this);
    protected CoreService _service;
    protected LayoutInflater mInflater;
    protected Context mContext;
    /**
     * Visible scenarios in id order, framed by two items with a null scenario; three visible
     * scenarios give five items, with positions 0 and 4 empty.
     */
    protected ArrayList<ItemData> mItemCollection;
    /**
     * Null until set; clicks are dropped while it is null.
     */
    protected AdapterView.OnItemClickListener mOnItemClickListener = null;
    
    //************************************************************************************************
    //   Constructor
    //************************************************************************************************
    public ScenarioAdapter(Context context, CoreService service) {
        mContext = context;
        _service = service;
        mInflater = LayoutInflater.from(context);
        mItemCollection = new ArrayList<ItemData>();
        // Fills the list at construction so getCount works before the adapter is attached.
        refreshList();
    }
    
    //************************************************************************************************
    //
    //************************************************************************************************
    protected void refreshList() {
        // Clearing discards the old items together with their cached rows, so each row is inflated
        // again on the next getView.
        synchronized (mItemCollection) {
            mItemCollection.clear();
            Scenario scenario;
            // Walks every id from 0 up to, but not including, MAX.id and keeps the scenarios
            // marked visible.
            for(int i = 0; i < Scenario.MAX.id ;i++){
                scenario = Scenario.findById(i);
                if(scenario.visible){
                    mItemCollection.add(new ItemData(scenario));
                }
            }
            
            // always insert two empty slots, one at each end...
            mItemCollection.add(0, new ItemData(null));
            mItemCollection.add(mItemCollection.size(), new ItemData(null));
        }
    }

    //************************************************************************************************
    //
    //************************************************************************************************
    @Override
    public int getCount() {
        // Monitors are reentrant, so getView can call this while it already holds the lock.
        synchronized (mItemCollection) {
            return mItemCollection.size();          
        }
    }

    //************************************************************************************************
    //
    //************************************************************************************************
    @Override
    public Object getItem(int position) {
        synchronized (mItemCollection) {
            // Returns null for the two padding slots.
            return mItemCollection.get(position).scenario;
        }
    }

    //************************************************************************************************
    //
    //************************************************************************************************
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the padding slot at the start takes id 0.
        return position;
    }
    
    //************************************************************************************************
    //
    //************************************************************************************************
    public void onNodeStatusChanged(Node node) {
        // The node argument is not read. Any status change rebuilds the whole list and then
        // notifies.
        synchronized (mItemCollection) {
            refreshList();
            notifyDataSetChanged();
        }
    }

    //************************************************************************************************
    //
    //************************************************************************************************
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
    
    //************************************************************************************************
    //
    //************************************************************************************************
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemData item = null;
        synchronized (mItemCollection) {
            // Bounds are checked under the lock so a concurrent refresh cannot shrink the list
            // between the check and the get.
            if (position < getCount()) {
                item = mItemCollection.get(position);
            }
        }
        if (item == null) {
            // A position out of range gets a blank row instead of an exception.
            Log.e("ERROR!! Can't found position=%d", position);
            return mInflater.inflate(R.layout.row_scenario, null);
        }
        
        try {
            if (item.view == null || item.holder == null) {
                item.view = mInflater.inflate(R.layout.row_scenario, null);
                item.holder = new ViewHolder();
                item.holder.ImageView = (UIImage)item.view.findViewById(R.id.uiimg_icon);
                item.holder.NameView = (UILabel)item.view.findViewById(R.id.tv_name);
                // Made clickable and focusable so the click listener below fires on the row
                // itself.
                item.view.setClickable(true);
                item.view.setFocusable(true);
                
                // make touch event handler...
                final View curView = item.view;
                curView.setTag(item.scenario);
                item.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // invoke external click handler...
                        if (mOnItemClickListener != null) {
                            // Reports the position captured when the row was built, with a null
                            // parent view.
                            mOnItemClickListener.onItemClick(null, curView, position, getItemId(position));
                        }
                    }
                });
            }
            
            // Padding slots keep the layout's default icon and text.
            if (item.scenario != null) {
                item.holder.ImageView.setImage(StretchMode.Uniform, item.scenario.iconId);
                item.holder.NameView.setDisplayText(item.scenario.getLangName(_service));
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
        return item.view;
    }
    
    /**
     * Returns zero for any node.
     */
    protected int getNodeRuleCount(Node node){
        return 0;
    }
    
    /*******************************************************************************
     * Internal class
     ******************************************************************************/
    protected class ItemData {
        public Scenario scenario;
        public View view = null;
        public ViewHolder holder = null;
        
        //************************************************************************************************
        // Constructor
        //************************************************************************************************
        public ItemData(Scenario s) {
            scenario = s;
        }
    }
    
    /*******************************************************************************
     * Internal class
     ******************************************************************************/
    protected class ViewHolder {
        public UIImage ImageView = null;
        public UILabel NameView = null;
        
        //************************************************************************************************
        // Constructor
        //************************************************************************************************
        public ViewHolder() {
            
        }
        
        //************************************************************************************************
        //
        //************************************************************************************************
        public void clear() {
            // Frees the icon bitmap before dropping the reference.
            if (ImageView != null) { ImageView.releaseBitmap(); ImageView = null; }
            NameView = null;
        }
    }
}
