/*
 * Lists the service's nodes as rows with an icon and a name, optionally filtered by gateway and
 * bridge id or by MAC. refreshList rebuilds the items under a lock. It keeps nodes that pass
 * isMatchNode, sorts them with paired nodes first and higher product ids earlier, then pads both
 * ends with a node-less blank item. getView inflates and caches one row per item and forwards row
 * clicks to an AdapterView.OnItemClickListener. Each filter setter and onNodeStatusChanged
 * triggers a rebuild and a redraw, and the protected members let subclasses change matching or
 * rows.
 */
package com.tortenex.ehomeV2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.tortenex.common.Define;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.service.CoreService;
import com.tortenex.service.Scenario;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SimpleNodeAdapter extends BaseAdapter{

	protected StkLog Log = new StkLog(this);
	
	private CoreService _service;
	
	protected Context mContext;
	
	protected ArrayList<ItemData> mItemCollection;
	
	
	protected AdapterView.OnItemClickListener mOnItemClickListener = null;
	
	
	// UI
	protected LayoutInflater mInflater;
	
	
	/**
	 * Empty means no MAC filter, so by default every node passes this check.
	 */
	protected String mTargetMac = "";
	
	/**
	 * When non-null, a node must belong to this gateway (compared by reference) and carry
	 * mBridgeId to be listed.
	 */
	protected Gateway mTargetGateway = null;
	
	protected byte mBridgeId = 0;
	
	
	public SimpleNodeAdapter(Context context, CoreService service){
		mContext = context;
		_service = service;
		mInflater = LayoutInflater.from(context);
		mItemCollection = new ArrayList<ItemData>();
		refreshList();
	}
	
	
	public void setMacFilter(String mac){
		mTargetMac = mac;
		refreshList();
		notifyDataSetChanged();
	}
	
	
	public void setGatewayFilter(Gateway gateway, byte bridgeId){
		mTargetGateway = gateway;
		mBridgeId = bridgeId;
		refreshList();
		notifyDataSetChanged();
	}
	
	/**
	 * Decides membership in this order: a null node passes, and a node whose product id has
	 * PID_FLAG_SPEC passes regardless of filters. Then come the gateway and bridge checks, then
	 * the MAC filter. Example: with a gateway set, bridge id 2 and an empty MAC, a node of that
	 * gateway on bridge 1 is rejected while one on bridge 2 is accepted.
	 */
	protected boolean isMatchNode(Node node){
		if(node == null){
			return true;
		}
		
		if(Tools.chkFlag(node.getProductId(), Node.PID_FLAG_SPEC) == true){
			return true;
		}
		
		if(mTargetGateway != null && node.getGateway() != mTargetGateway){
			return false;
		}
		
		if(mTargetGateway != null && node.bridgeId != mBridgeId){
			return false;
		}
		
		if(TextUtils.isEmpty(mTargetMac)){
			return true;
		}
		
		if(Tools.chkFlag(node.getProductId(), Node.PID_FLAG_SPEC) == true){
			return true;
		}
		
		
		if(node.getMac().compareTo(mTargetMac)!=0){
			return false;
		}
		
		return true;
	}
	
	
	protected void refreshList(){
		synchronized(mItemCollection){

			
			for(ItemData item:mItemCollection){
				item.view = null;
				if(item.holder != null){
					item.holder.clear();
				}
			}
			mItemCollection.clear();
			
			
			Tools.isConnectToInternet(mContext);

			// The service's node collection is iterated under its own monitor, nested inside this
			// adapter's lock.
			synchronized(_service.getNodeCollection()){
				// add node.
				for(Node node:_service.getNodeCollection()){
					if(isMatchNode(node) == false){
						continue;
					}
					
					mItemCollection.add(new ItemData(node));
				}
			} // synchronized(_service.getNodeCollection())
			
			// Sorting happens before the blank items are inserted, so the blanks are not ordered
			// by the comparator and stay at positions 0 and size-1.
			Collections.sort(mItemCollection, new ItemComparator());
			
			// An empty result stays empty, with no blank rows; 3 matching nodes give 5 items.
			if(mItemCollection.size() > 0){
				// 添加空白事件到List 兩頭
				mItemCollection.add(0, new ItemData(null));
				mItemCollection.add(mItemCollection.size(), new ItemData(null));
			}
			
		}// synchronized(mItemCollection)
	}
	
	
	protected class ItemComparator implements Comparator<ItemData>{
		
		@Override
		public int compare(ItemData lhs, ItemData rhs) {
			
			// Paired state is checked against the service's current scenario at sort time; paired
			// nodes come first, then larger product ids before smaller ones, so ids 5 and 9, both
			// unpaired, sort as 9, 5.
			Scenario targetScenario = _service.getScenario();
			
			if(lhs.node.isPaired(targetScenario) == true && rhs.node.isPaired(targetScenario) == false){
				return -1;
			}
			
			if(lhs.node.isPaired(targetScenario) == false && rhs.node.isPaired(targetScenario) == true){
				return 1;
			}
			
			
			
			// check type.
			
			
			if(lhs.node.getProductId() < rhs.node.getProductId()){
				return 1;
			}
			else if(lhs.node.getProductId() > rhs.node.getProductId()){
				return -1;
			}
			
			return 0;
		}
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
			// Returns the Node, which is null for the two blank padding items.
			return mItemCollection.get(position).node;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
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
			return mInflater.inflate(R.layout.row_simple_node, null);
			
		}
		
		
		
		try{
			// convertView is ignored; the row is inflated and wired once per item and kept until
			// refreshList clears it.
			if(target.view == null || target.holder == null){
				// init view.
				target.view = mInflater.inflate(R.layout.row_simple_node, null);
				target.holder = new ViewHolder();

				// map Id.
				target.holder.ImageView 	= (UIImage) target.view.findViewById(R.id.uiimg_icon);
				target.holder.NameView 		= (UILabel) 	target.view.findViewById(R.id.tv_name);
				target.holder.imgCount = (UIImage) target.view.findViewById(R.id.uiimg_count);
				target.holder.lblCount = (UILabel) target.view.findViewById(R.id.tv_count);
				
				
				// set click listener
				target.view.setClickable(true);
				target.view.setFocusable(true);
				
				final View curView = target.view;
				curView.setTag(target.node);
				target.view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mOnItemClickListener != null){
							// The position is captured when the row is first built, and the
							// AdapterView argument is null, so listeners cannot use the parent
							// view.
							mOnItemClickListener.onItemClick(null, curView, position, getItemId(position));
						}
					}
				});
			} // init
			
			
			// Blank padding items keep the inflated layout with no icon or name filled in.
			if(target.node != null){
				// update view.
				target.holder.ImageView.setImage(StretchMode.Uniform, target.node.getIconResId());
				String strName = target.node.getAlias();
				// In debug builds the bridge id is appended to the alias, so "Lamp" on bridge 2
				// shows as "Lamp(BID:2)".
				if(Define.DEBUG){
					strName = String.format("%s(BID:%d)" ,strName, target.node.bridgeId);
				}
				
				
				target.holder.NameView.setDisplayText(strName);
				
			}
			
			
			
			
		} catch(Exception ex){
			Log.e(ex);
		}
		
		
		
		
		return target.view;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		mOnItemClickListener = listener;
	}
	
	
	/**
	 * Rebuilds the entire list and redraws, whichever node changed.
	 */
	public void onNodeStatusChanged(Node node){
		synchronized(mItemCollection){
			refreshList();
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Returns 0 here; as a protected method, subclasses can override it.
	 */
	protected int getNodeRuleCount(Node node){
		return 0;
	}
	
	protected class ViewHolder{
		public UIImage ImageView = null;
		public UILabel 	NameView 	= null;
		
		public UIImage imgCount = null;
		public UILabel lblCount = null;
	
		public ViewHolder(){
			
		}
		
		/**
		 * Releases the bitmaps of both images before dropping the references; refreshList calls
		 * this for every cached row that has a holder.
		 */
		public void clear(){
			if(ImageView != null){
				ImageView.releaseBitmap();
				ImageView = null;
			}
			
			if(imgCount != null){
				imgCount.releaseBitmap();
				imgCount = null;
			}
			
			NameView = null;
			lblCount = null;
			
		}
	}
	
	protected class ItemData{
		
		
		public Node node;
		
		
		public View view = null;
		public ViewHolder holder = null;
	
		public ItemData(Node node){
			this.node = node;
		}
	}
}
