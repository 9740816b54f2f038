/*
 * Builds the rows of an Android list from the nodes held by CoreService, one row per raw product
 * id, with nodes whose product id carries Node.PID_FLAG_SPEC never starting a group. The group
 * list is either rebuilt from the service's whole node collection (null event node) or patched for
 * one added or removed node. notifyDeviceStatusChanged patches the list, sorts it and tells the
 * list view to redraw. getView keeps one inflated row and ViewHolder per group in ItemData, and
 * NodeGroup.setDetail fills that row's summary labels by product id. All reads and writes of
 * mItemCollection lock on that list.
 */
package com.tortenex.ehomeV2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.BatteryNode;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.NodeCH2O;
import com.tortenex.service.node.NodeCO;
import com.tortenex.service.node.NodeCO2;
import com.tortenex.service.node.NodeCO_LED;
import com.tortenex.service.node.NodeDoor;
import com.tortenex.service.node.NodeGas;
import com.tortenex.service.node.NodeLight;
import com.tortenex.service.node.NodeMeter;
import com.tortenex.service.node.NodeMeterV2;
import com.tortenex.service.node.NodePIR;
import com.tortenex.service.node.NodePM25;
import com.tortenex.service.node.NodeSiren;
import com.tortenex.service.node.NodeSmoke;
import com.tortenex.service.node.NodeTHZ_Battery;
import com.tortenex.service.node.NodeUV_Bestom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class NodeGroupInfoAdapter extends BaseAdapter {
	private StkLog Log = new StkLog("NodeInfoAdapter");

	/**
	 * Colors are resolved once here and reused by every setDetail call. The initial build goes
	 * through refreshListAndReturnChanged(null), which does not sort, so the first order follows
	 * the service's node order until the first notifyDeviceStatusChanged.
	 */
	public NodeGroupInfoAdapter(Context context, CoreService service) {
        mContext = context;
        _service = service;
        mInflater = LayoutInflater.from(mContext);
        mItemCollection = new ArrayList<ItemData>();
        
        Resources res = context.getResources();
        mClrStatusTrigger = res.getColor(R.color.ehome_v2_node_status_trigger);
        mClrStatusNormal = res.getColor(R.color.ehome_v2_node_status_normal);
        
        refreshListAndReturnChanged(null);
    }

	/**
	 * Callers hold the mItemCollection lock. The new group starts with the node's own name and
	 * icon; the first entry in the service's support list with the same raw product id overrides
	 * both. The group is appended unsorted.
	 */
	private void addNewGroupFromNode(Node node) {
		if (Tools.chkFlag(node.getProductId(), Node.PID_FLAG_SPEC))
			return;
		
		NodeGroup ng = new NodeGroup();
		ng.RawProductId = node.getRawProductId();
		ng.IconResId = node.getIconResId();
		ng.Name = node.getName();
		List<Node> ncSpt = _service.getAllSupportList();
		for (Node n : ncSpt) {
			if (n.getRawProductId() != ng.RawProductId)
				continue;
			ng.Name = n.getName();
			ng.IconResId = n.getIconResId();
			break;
		}
		ng.NodeCollection.add(node);
		ItemData data = new ItemData(ng);
        mItemCollection.add(data);
	}
	
	
    /**
     * Returns whether group membership changed. With an event node, a node that is no longer in
     * the service's collection is treated as removed. With null, every group is rebuilt and the
     * result is true only if some node was added, so an empty or fully flagged service collection
     * returns false.
     */
    private boolean refreshListAndReturnChanged(Node eventNode) {
    	synchronized(mItemCollection) {
            boolean isChanged = true;
    		if (eventNode != null) {
	        	// True means the service no longer holds this node, so finding it in its group
	        	// means it must be removed.
	        	boolean isUpdate = !_service.getNodeCollection().contains(eventNode);
	        	ItemData data = null;
	        	int rawProductId = eventNode.getRawProductId();
	        	// Groups are unique per raw product id, so the first match is the only one and the
	        	// loop breaks after handling it.
	        	for (ItemData iData : mItemCollection) {
	        		if (iData.nodeGroup.RawProductId != rawProductId)
	        			continue;
	        		
	        		data = iData;
	        		
	        		// A node missing from its group is appended whatever isUpdate says.
	        		if (!data.nodeGroup.NodeCollection.contains(eventNode))
	        			data.nodeGroup.NodeCollection.add(eventNode);
	        		else {
	        			// Removing from mItemCollection inside this for-each is followed at once
	        			// by break, so the iterator is never advanced again after the change.
	        			if (isUpdate) {
	        				data.nodeGroup.NodeCollection.remove(eventNode);
	        				// If group is empty, remove it from adapter..
	        				if (data.nodeGroup.NodeCollection.size() == 0)
	        					mItemCollection.remove(data);
	        			}
	        			else
	        				isChanged = false;
	        		}
	
	        		break;
	        	}
	        	
	        	// No group for this product id: a node still in the service gets a new group; a
	        	// removed node has nothing to remove, so nothing changed.
	        	if (data == null) {
	        		if (!isUpdate)
	        			addNewGroupFromNode(eventNode);
	        		else
	        			isChanged = false;
	        	}
    		}
    		else {
    			// Cached row views and holder bitmaps are released before clearing, so getView
    			// inflates fresh rows for the rebuilt groups.
    			for (ItemData data : mItemCollection) {
    				data.view = null;
    				if (data.holder != null)
    					data.holder.clear();
    			}
    			mItemCollection.clear();

    			// The return value is not read; the rebuild below runs either way.
    			Tools.isConnectToInternet(mContext);

    			isChanged = false;
    			List<Node> nodeList = _service.getNodeCollection();
    			// The service's list monitor is held while iterating it, in addition to the
    			// mItemCollection lock already held.
    			synchronized(nodeList) {
    				for (Node n : nodeList) {
    					if (Tools.chkFlag(n.getProductId(), Node.PID_FLAG_SPEC))
    						continue;
    					
    					int rawProductId = n.getRawProductId();
		        		ItemData data = null;
		        		for (int i = 0; i < mItemCollection.size(); ++i) {
		        			ItemData iData = mItemCollection.get(i);
			        		if (iData.nodeGroup.RawProductId != rawProductId)
			        			continue;
			        		
			        		data = iData;
			        		break;
			        	}
		        		if (data != null) {
		        			boolean isContains = false;
		        			// Duplicates are found by comparing MAC strings, not by object
		        			// identity. A second node object with an equal MAC is not added again.
		        			for (Node iNode : data.nodeGroup.NodeCollection) {
		        				if (iNode.getMac().compareTo(n.getMac()) != 0)
		        					continue;
		        				isContains = true;
		        				break;
		        			}
		        			if (!isContains) {
		        				data.nodeGroup.NodeCollection.add(n);
		        				isChanged = true;
		        			} 
		        		}
		        		else {
		        			addNewGroupFromNode(n);
		        			isChanged = true;
		        		}
		        	}
    			}
    		}
    		
            return isChanged;
        }
	}
    
	/**
	 * Same add/remove/rebuild rules as refreshListAndReturnChanged, but without reporting a change
	 * flag. Every path ends with a sort. In the rebuild branch the spec flag is checked only
	 * inside addNewGroupFromNode.
	 */
	private void refreshList(Node eventNode) {
		synchronized(mItemCollection) {
			if (eventNode != null) {
				boolean isUpdate = !_service.getNodeCollection().contains(eventNode);
				boolean isContains = false;
				int rawProductId = eventNode.getRawProductId();
				for (ItemData iData : mItemCollection) {
					if (iData.nodeGroup.RawProductId != rawProductId)
						continue;
					
					if (!iData.nodeGroup.NodeCollection.contains(eventNode))
						iData.nodeGroup.NodeCollection.add(eventNode);
					else {
						if (isUpdate) {
							iData.nodeGroup.NodeCollection.remove(eventNode);
							// If group is empty, remove it from adapter..
							if (iData.nodeGroup.NodeCollection.size() == 0)
								mItemCollection.remove(iData);
						}
					}
					isContains = true;
					break;
				}

				// isContains is set whenever a group with this raw product id exists, whichever
				// branch ran. So only a node with no group that is still in the service creates a
				// new group.
				if (!isContains && !isUpdate) {
					addNewGroupFromNode(eventNode);
				}
			} else {

				for (ItemData data : mItemCollection) {
					data.view = null;
					if (data.holder != null)
						data.holder.clear();
				}
				mItemCollection.clear();

					// As in refreshListAndReturnChanged, the result is not used, so the rebuild
					// runs whether or not the check passes.
					Tools.isConnectToInternet(mContext);
						// Unlike the rebuild in refreshListAndReturnChanged, this loop does not
						// lock the service's node list.
						List<Node> nodeList = _service.getNodeCollection();
						for (Node n : nodeList) {
							int rawProductId = n.getRawProductId();
							ItemData data = null;
							for (int i = 0; i < mItemCollection.size(); ++i) {
								ItemData iData = mItemCollection.get(i);
								if (iData.nodeGroup.RawProductId != rawProductId)
									continue;

								data = iData;
								break;
							}
							if (data != null) {
								boolean isContains = false;
								for (Node iNode : data.nodeGroup.NodeCollection) {
									if (iNode.getMac().compareTo(n.getMac()) != 0)
										continue;
									isContains = true;
									break;
								}
								if (!isContains) {
									data.nodeGroup.NodeCollection.add(n);
								}
							} else {
								addNewGroupFromNode(n);
							}
						}

			}

			// Sort alarm and low-battery groups first, then by RawProductId value
			Collections.sort(mItemCollection, new ItemComparator());
		}
	}
	
	
	@Override
	public int getCount() {
		synchronized(mItemCollection) {
			return mItemCollection.size();
		}
	}
	
	
	@Override
	public Object getItem(int position) {
        synchronized(mItemCollection) {
        	// Returns the NodeGroup, not the ItemData wrapper. An out-of-range position throws
        	// from ArrayList.get.
        	return mItemCollection.get(position).nodeGroup;
        }
	}
	
	
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    
    /**
     * Java monitors are reentrant. Observers triggered by notifyDataSetChanged can therefore call
     * getCount and getView, which take the same lock, on this thread without blocking.
     */
    public void notifyDeviceStatusChanged(Node eventNode) {
    	synchronized(mItemCollection) {
    		refreshList(eventNode);
    		notifyDataSetChanged();
    	}
    }

    
    private AdapterView.OnItemClickListener mOnItemClickListener = null;
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    
	/**
	 * convertView is ignored. Each group keeps its own inflated row in ItemData and returns it
	 * again on later calls.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ItemData data = null;
        synchronized(mItemCollection) {
            // The range check and lookup share one lock, so a concurrent clear cannot fall between
            // them. The rest of the method reads the group outside the lock.
            if (position < getCount())
            	data = mItemCollection.get(position);
        }
        if (data == null) {
        	Log.e("ERROR!! Can't found position=%d", position);
        	// Returns a bare, unfilled row for a position past the end instead of throwing.
        	return mInflater.inflate(R.layout.row_node_group_info, null);
        }
        
        try {
            // The row and holder are built once per ItemData. They are rebuilt only after a full
            // refresh has nulled them.
            if (data.view == null || data.holder == null) {
            	data.view = mInflater.inflate(R.layout.row_node_group_info, null);
            	data.view.setBackgroundColor(Color.TRANSPARENT);
            	
            	data.holder = new ViewHolder();
            	data.holder.mLblBkgd = (UILabel) data.view.findViewById(R.id.uilbl_bkgd);
            	data.holder.mImgIcon = (UIImage) data.view.findViewById(R.id.uiimg_icon);
            	data.holder.mLblOfflineCount = (UILabel) data.view.findViewById(R.id.tv_count_offline);
            	data.holder.mLblCount = (UILabel) data.view.findViewById(R.id.tv_count);
            	data.holder.mLblName = (UILabel) data.view.findViewById(R.id.tv_name);
            	data.holder.mLblDetail_1 = (UILabel) data.view.findViewById(R.id.uilbl_detail_1);
            	data.holder.mLblDetail_2 = (UILabel) data.view.findViewById(R.id.uilbl_detail_2);
            	data.holder.mImgLowBattery = (UIImage) data.view.findViewById(R.id.uiimg_state_low_battery);
            	data.holder.mImgLowBattery.setImage(StretchMode.Uniform, R.drawable.ehome_icon_battery_low_0, R.drawable.ehome_icon_battery_low_1);
                data.holder.mImgAlarm = (UIImage) data.view.findViewById(R.id.uiimg_state_alarm);
                data.holder.mImgAlarm.setImage(StretchMode.Uniform, R.drawable.icon_status_alarm_0, R.drawable.icon_status_alarm_1);

            	// The tag lets code that holds only the row view recover its NodeGroup.
            	data.view.setTag(data.nodeGroup);
            }
            
            // Image
            data.holder.mImgIcon.setImage(StretchMode.Uniform, data.nodeGroup.IconResId);
            
            // Connection
            int cnt = data.nodeGroup.NodeCollection.size();
            // Example: 5 nodes with 3 connected show "2" in the offline label and "3" in the count
            // label.
            int cntConnected = 0;
            
            for (Node n : data.nodeGroup.NodeCollection) {
            	if (n.getConnected())
            		++cntConnected;
            }
            data.holder.mLblOfflineCount.setDisplayText(String.valueOf(cnt - cntConnected));
            data.holder.mLblCount.setDisplayText(String.valueOf(cntConnected));
            
            // Name
            data.holder.mLblName.setDisplayText(data.nodeGroup.Name);
            
            // Detail
            data.nodeGroup.setDetail(data.holder.mLblBkgd, data.holder.mLblDetail_1, data.holder.mLblDetail_2);
            
            // Alarm
        	int visibility = data.nodeGroup.isAlarm() ? View.VISIBLE : View.GONE;
        	data.holder.mImgAlarm.setVisibility(visibility);
            
            // Low battery
        	visibility = data.nodeGroup.isLowBattery() ? View.VISIBLE : View.GONE;
        	data.holder.mImgLowBattery.setVisibility(visibility);
        }
        catch (Exception e) {
        	Log.e(e);
        }

        return data.view;
	}
	
	
	/**
	 * One list row's data. Every node added through the adapter shares RawProductId, and
	 * setDetail's casts depend on that.
	 */
	public class NodeGroup {
		public int RawProductId;
		public int IconResId;
		public String Name;
		public List<Node> NodeCollection = new ArrayList<Node>();
		
		
    	/**
    	 * True when any node in the group reports an alarm. An empty group returns false.
    	 */
    	public boolean isAlarm() {
    		
			for (Node n : NodeCollection) {
				if (n.isAlarm())
					return true;
			}
			
    		return false;
    	}

    	
    	/**
    	 * Only nodes that report isBatteryNode are cast to BatteryNode. True as soon as one of
    	 * them has the low-battery event set.
    	 */
    	public boolean isLowBattery() {
			for (Node n : NodeCollection) {
				if (!n.isBatteryNode()) continue;

				BatteryNode battNode = (BatteryNode)n;
				if (battNode.OID_BASIC_EVENT_LOW_BATTERY.getBoolean())
					return true;
			}
			
    		return false;
    	}
    	
    	
    	/**
    	 * Chooses the row's summary by RawProductId. Ids not listed leave the labels and
    	 * background as they were, which keeps whatever an earlier call wrote. Sensor groups show
    	 * the average over connected nodes; state groups count connected nodes by state.
    	 */
    	public void setDetail(UILabel lblBkgd, UILabel lbl_1, UILabel lbl_2) {
    		switch(RawProductId) {
    			case 132: {
    				// Temperature & Humiidity(THZ)
    				float tempSum = 0;
    				float humiSum = 0;
    				int count = 0;
    				for (Node n : NodeCollection) {
    					if (!n.getConnected()) continue;
    					
						NodeTHZ_Battery node = (NodeTHZ_Battery)n;
						tempSum += node.OID_DEV_INFO_TEMPERATURE.getFloat();			// Celsius
						humiSum += node.OID_DEV_INFO_HUMIDITY.getFloat();				// Percent
						++count;
    				}
					if (count == 0) count = 1;

					// Set Background color
					lblBkgd.setBackgroundColor(mClrStatusNormal);
					
					// Temperature
					String detailText = String.format("%s: %2.1f°C", mContext.getString(R.string.app_main_avg), tempSum / count);
					lbl_1.setDisplayText(detailText);
					// Humidity
					detailText = String.format("%s: %2.1f°%%", mContext.getString(R.string.app_main_avg), humiSum / count);
					lbl_2.setDisplayText(detailText);
    				break;
    			} case 160: {
    				// Door
    				int openCount = 0;
    				int closeCount = 0;
    				// The labels come from the first node, even a disconnected one, so they show
    				// with zero counts. They stay empty only for an empty group.
    				String strOpen = "";
    				String strClose = "";
    				for (Node n : NodeCollection) {
        				NodeDoor node = (NodeDoor)n;
        				if (TextUtils.isEmpty(strOpen)) {
        					strOpen = node.OID_DEV_INFO_STATE.getOnOffString(true);
        					strClose = node.OID_DEV_INFO_STATE.getOnOffString(false);
        				}
    					if (!n.getConnected()) continue;
    					
						// Only connected nodes are counted. Any triggered node switches the
						// background to the trigger color.
						if (node.OID_DEV_INFO_STATE.isTrigger())
							++openCount;
						else
							++closeCount;
    				}
    				
					// Set Background color
					lblBkgd.setBackgroundColor(openCount > 0 ? mClrStatusTrigger : mClrStatusNormal);
					
    				String detailText = String.format("%s: %d", strOpen, openCount);
					lbl_1.setDisplayText(detailText);
    				detailText = String.format("%s: %d", strClose, closeCount);
					lbl_2.setDisplayText(detailText);
	        		break;
    			} case 161: {
    				// PIR
    				int onCount = 0;
    				int offCount = 0;
    				String onString = "";
    				String offString = "";
    				for (Node n : NodeCollection) {
    					NodePIR node = (NodePIR)n;
    					if (TextUtils.isEmpty(onString)) {
    						onString = node.OID_DEV_INFO_STATE.getOnOffString(true);
    						offString = node.OID_DEV_INFO_STATE.getOnOffString(false);
    					}
    					if (!n.getConnected()) continue;
    					
    					if (node.OID_DEV_INFO_STATE.isTrigger())
    						++onCount;
    					else
    						++offCount;
    				}
					// Set Background color
					lblBkgd.setBackgroundColor(onCount > 0 ? mClrStatusTrigger : mClrStatusNormal);

					String detailText = String.format("%s: %d", onString, onCount);
					lbl_1.setDisplayText(detailText);
					detailText = String.format("%s: %d", offString, offCount);
					lbl_2.setDisplayText(detailText);
	        		break;
    			} case 170: {
    				// Siren
    				int onCount = 0;
    				int offCount = 0;
    				String onString = "";
    				String offString = "";
    				for (Node n : NodeCollection) {
    					NodeSiren node = (NodeSiren)n;
    					if (TextUtils.isEmpty(onString)) {
    						onString = node.OID_DEV_INFO_BUZZER_STATE.getOnOffString(true);
    						offString = node.OID_DEV_INFO_BUZZER_STATE.getOnOffString(false);
    					}
    					if (!n.getConnected()) continue;
    					
    					if (node.OID_DEV_INFO_BUZZER_STATE.isTrigger())
    						++onCount;
    					else
    						++offCount;
    				}
    				
					// Set Background color
					lblBkgd.setBackgroundColor(onCount > 0 ? mClrStatusTrigger : mClrStatusNormal);

    				String detailText = String.format("%s: %d", onString, onCount);
					lbl_1.setDisplayText(detailText);
    				detailText = String.format("%s: %d", offString, offCount);
					lbl_2.setDisplayText(detailText);
	        		break;
    			} case 162: {
    				// Smoke
    				int onCount = 0;
    				int offCount = 0;
    				String onString = "";
    				String offString = "";
    				for (Node n : NodeCollection) {
    					NodeSmoke node = (NodeSmoke)n;
    					if (TextUtils.isEmpty(onString)) {
    						onString = node.OID_DEV_INFO_STATE.getOnOffString(true);
    						offString = node.OID_DEV_INFO_STATE.getOnOffString(false);
    					}

    					if (!n.getConnected()) continue;
    					
    					if (node.OID_DEV_INFO_STATE.isTrigger())
    						++onCount;
    					else
    						++offCount;
    				}
    				
					// Set Background color
					lblBkgd.setBackgroundColor(onCount > 0 ? mClrStatusTrigger : mClrStatusNormal);

    				String detailText = String.format("%s: %d", onString, onCount);
					lbl_1.setDisplayText(detailText);
    				detailText = String.format("%s: %d", offString, offCount);
					lbl_2.setDisplayText(detailText);
	        		break;
    			} case 149:
    			case 218:
    			{
    				// AC-Meter
    				int onCount = 0;
    				int offCount = 0;
    				String onString = "";
    				String offString = "";
    				for (Node n : NodeCollection) {
						// The plain product id, not the raw one, picks the cast, so two node
						// classes can share this row.
						if(n.getProductId()==151)
						{
							 NodeMeterV2 node = (NodeMeterV2)n;
	    					if (TextUtils.isEmpty(onString)) {
	    						onString = node.OID_DEV_INFO_POWER_STATE.getOnOffString(true);
	    						offString = node.OID_DEV_INFO_POWER_STATE.getOnOffString(false);
	    					}

	    					if (!n.getConnected()) continue;
	    					
	    					if (node.OID_DEV_INFO_POWER_STATE.isTrigger())
	    						++onCount;
	    					else
	    						++offCount;
						}else {
							NodeMeter node = (NodeMeter)n;
	    					if (TextUtils.isEmpty(onString)) {
	    						onString = node.OID_DEV_INFO_POWER_STATE.getOnOffString(true);
	    						offString = node.OID_DEV_INFO_POWER_STATE.getOnOffString(false);
	    					}

	    					if (!n.getConnected()) continue;
	    					
	    					if (node.OID_DEV_INFO_POWER_STATE.isTrigger())
	    						++onCount;
	    					else
	    						++offCount;
    					}
    				}
    				
					// Set Background color
					lblBkgd.setBackgroundColor(onCount > 0 ? mClrStatusTrigger : mClrStatusNormal);

    				String detailText = String.format("%s: %d", onString, onCount);
					lbl_1.setDisplayText(detailText);
    				detailText = String.format("%s:% d", offString, offCount);
					lbl_2.setDisplayText(detailText);
	        		break;
    			} case 210: {
    				// UV-Bestom
    				int count = 0;
    				int sumLux = 0;
    				
    				for (Node n : NodeCollection) {
    					if (!n.getConnected()) continue;
    					
						NodeUV_Bestom node = (NodeUV_Bestom)n;
						sumLux += node.OID_DEV_INFO_AMBIENT_LIGHT.getInt();
						++count;
    				}
    				
					if (count == 0) count = 1;

					// Set Background color
					lblBkgd.setBackgroundColor(mClrStatusNormal);

    				// Float division keeps the fraction, and %5.0f rounds and pads to width 5.
    				// Example: 301 lux over 2 nodes is 150.5, shown as "  150LUX" or "  151LUX"
    				// depending on rounding mode.
    				String detailText = String.format("%s: %5.0fLUX", mContext.getString(R.string.app_main_avg), (float)sumLux / (float)count);
					lbl_1.setDisplayText(detailText);
					lbl_2.setDisplayText("");
	        		break;
    			} case 168: {
    				// CO
    				int onCount = 0;
    				int offCount = 0;
    				String onString = "";
    				String offString = "";
    				for (Node n : NodeCollection) {
    					NodeCO node = (NodeCO)n;
    					if (TextUtils.isEmpty(onString)) {
    						onString = node.OID_DEV_INFO_STATE.getOnOffString(true);
    						offString = node.OID_DEV_INFO_STATE.getOnOffString(false);
    					}
    					if (!n.getConnected()) continue;
    					
    					if (node.OID_DEV_INFO_STATE.isTrigger())
    						++onCount;
    					else
    						++offCount;
    				}
    				
					// Set Background color
					lblBkgd.setBackgroundColor(onCount > 0 ? mClrStatusTrigger : mClrStatusNormal);

    				String detailText = String.format("%s: %d", onString, onCount);
					lbl_1.setDisplayText(detailText);
    				detailText = String.format("%s: %d", offString, offCount);
					lbl_2.setDisplayText(detailText);
	        		break;
    			} case 220: {
    				// Gas
    				int onCount = 0;
    				int offCount = 0;
    				String onString = "";
    				String offString = "";
    				for (Node n : NodeCollection) {
    					NodeGas node = (NodeGas)n;
    					if (TextUtils.isEmpty(onString)) {
    						onString = node.OID_DEV_INFO_STATE.getOnOffString(true);
    						offString = node.OID_DEV_INFO_STATE.getOnOffString(false);
    					}
    					if (!n.getConnected()) continue;
    					
    					if (node.OID_DEV_INFO_STATE.isTrigger())
    						++onCount;
    					else
    						++offCount;
    				}
    				
					// Set Background color
					lblBkgd.setBackgroundColor(onCount > 0 ? mClrStatusTrigger : mClrStatusNormal);

    				String detailText = String.format("%s: %d", onString, onCount);
					lbl_1.setDisplayText(detailText);
    				detailText = String.format("%s: %d", offString, offCount);
					lbl_2.setDisplayText(detailText);
	        		break;
    			} case 165: {
    				// CO2
    				float sum = 0;
    				int count = 0;
    				
    				for (Node n : NodeCollection) {
    					if (!n.getConnected()) continue;
    					
						NodeCO2 node = (NodeCO2)n;
						sum += node.OID_DEV_INFO_CO2.getFloat();		// PPM
						++count;
    				}
    				
					if (count == 0) count = 1;

					// Set Background color
					lblBkgd.setBackgroundColor(mClrStatusNormal);

    				String detailText = String.format("%s: %2.0fPPM", mContext.getString(R.string.app_main_avg), sum / count);
					lbl_1.setDisplayText(detailText);
					lbl_2.setDisplayText("");
	        		break;
    			} case 214: {
    				// PM2.5
    				float sum = 0;
    				int count = 0;
    				
    				for (Node n : NodeCollection) {
    					if (!n.getConnected()) continue;
    					
						NodePM25 node = (NodePM25)n;
						sum += node.OID_DEV_INFO_PM2Dot5.getFloat();		// ug/m^3
						++count;
    				}
					if (count == 0) count = 1;

					// Set Background color
					lblBkgd.setBackgroundColor(mClrStatusNormal);

    				String detailText = String.format("%s: %2.0fμg/m^3", mContext.getString(R.string.app_main_avg), sum / count);
					lbl_1.setDisplayText(detailText);
					lbl_2.setDisplayText("");
	        		break;
    			} case 216: {
    				// Light
    				int onCount = 0;
    				int offCount = 0;
    				String onString = "";
    				String offString = "";
    				
    				for (Node n : NodeCollection) {
    					NodeLight node = (NodeLight)n;
    					if (TextUtils.isEmpty(onString)) {
    						onString = node.OID_DEV_INFO_LIGHT.getOnOffString(true);
    						offString = node.OID_DEV_INFO_LIGHT.getOnOffString(false);
    					}
    					if (!n.getConnected()) continue;

    					// Light nodes count as on when the light value is above zero, not by a
    					// trigger flag.
    					if (node.OID_DEV_INFO_LIGHT.getFloat() > 0)
							++onCount;
						else
							++offCount;
    				}

					// Set Background color
					lblBkgd.setBackgroundColor(onCount > 0 ? mClrStatusTrigger : mClrStatusNormal);
					
    				String detailText = String.format("%s: %d", onString, onCount);
					lbl_1.setDisplayText(detailText);
    				detailText = String.format("%s: %d", offString, offCount);
					lbl_2.setDisplayText(detailText);

	        		break;
    			} case 215: {
    				// CH2O
    				int count = 0;
    				float sum = 0;
    				
    				for (Node n : NodeCollection) {
    					if (!n.getConnected()) continue;
    					
						NodeCH2O node = (NodeCH2O)n;
						sum += node.OID_DEV_INFO_CH2O.getFloat();		// PPM
						++count;
    				}
    				
					if (count == 0) count = 1;

					// Set Background color
					lblBkgd.setBackgroundColor(mClrStatusNormal);

    				// Two decimals are shown here, whereas the CO2 and PM2.5 averages use none.
    				String detailText = String.format("%s: %2.2fppm", mContext.getString(R.string.app_main_avg), sum / count);
					lbl_1.setDisplayText(detailText);
					lbl_2.setDisplayText("");
	        		break;
    			} case 221: {
    				// CO_LED
    				int count = 0;
    				float sum = 0;
    				
    				for (Node n : NodeCollection) {
    					if (!n.getConnected()) continue;
    					
						NodeCO_LED node = (NodeCO_LED)n;
						sum += node.OID_DEV_INFO_CO.getFloat();		// PPM
						++count;
    				}
    				
					if (count == 0) count = 1;

					// Set Background color
					lblBkgd.setBackgroundColor(mClrStatusNormal);
					
    				String detailText = String.format("%s: %2.2fppm", mContext.getString(R.string.app_main_avg), sum / count);
					lbl_1.setDisplayText(detailText);
					lbl_2.setDisplayText("");
	        		break;
    			}
    		}


		}
	}
	
	
	/**
	 * Orders groups in this sequence: alarm groups, then low-battery groups, then the group whose
	 * RawProductId equals Node.SPEC_PID_BASE, then ascending RawProductId. Example: an alarming
	 * 216 sorts before a quiet 132, and two quiet groups 160 and 132 sort as 132, 160. Alarm and
	 * battery states are read live on each comparison.
	 */
	public class ItemComparator implements Comparator<ItemData> {

	    @Override
	    public int compare(ItemData lItem, ItemData rItem) {
	    	if ((lItem.nodeGroup.isAlarm() && !rItem.nodeGroup.isAlarm()))
	    		return -1;
	        else if ((!lItem.nodeGroup.isAlarm() && rItem.nodeGroup.isAlarm()))
	        	return 1;
	    	else if ((lItem.nodeGroup.isLowBattery() && !rItem.nodeGroup.isLowBattery()))
	    		return -1;
	    	else if ((!lItem.nodeGroup.isLowBattery() && rItem.nodeGroup.isLowBattery()))
	    		return 1;
	    	else if (lItem.nodeGroup.RawProductId == Node.SPEC_PID_BASE)
	    		return -1;
	    	else if (rItem.nodeGroup.RawProductId == Node.SPEC_PID_BASE)
	    		return 1;
	    	else if (lItem.nodeGroup.RawProductId < rItem.nodeGroup.RawProductId)
	    		return -1;
	    	else if (lItem.nodeGroup.RawProductId > rItem.nodeGroup.RawProductId)
	    		return 1;
	    	
	    	return 0;
	    }
	}
	
	
	private CoreService _service;
	private LayoutInflater mInflater;
	/**
	 * The list is also the lock object for every method that reads or changes it.
	 */
	private ArrayList<ItemData> mItemCollection;
	private Context mContext;	
	private int mClrStatusTrigger;
	private int mClrStatusNormal;
	
	
	/**
	 * Holds the widgets found in one inflated row so getView does not search the view tree on each
	 * call.
	 */
	private class ViewHolder {
		public UILabel mLblBkgd = null;
		public UIImage mImgIcon = null;
		public UIImage mImgAlarm;
		public UIImage mImgLowBattery = null;
		public UILabel mLblName = null;
		public UILabel mLblOfflineCount = null;
		public UILabel mLblCount = null;
		public UILabel mLblDetail_1 = null;
		public UILabel mLblDetail_2 = null;
		
		
		/**
		 * Releases the bitmaps held by the background, icon, low-battery and count widgets and
		 * drops every reference except mImgAlarm. Called during a full refresh, after which the
		 * ItemData itself is discarded.
		 */
		public void clear() {
			if (mLblBkgd != null) {
				mLblBkgd.releaseBitmap();
				mLblBkgd = null;
			}
			
			if (mImgIcon != null) {
				mImgIcon.releaseBitmap();
				mImgIcon = null;
			}

			mLblName = null;
			
			mLblDetail_1 = null;
			mLblDetail_2 = null;
			
			if (mImgLowBattery != null) {
				mImgLowBattery.releaseBitmap();
				mImgLowBattery = null;
			}
			
			if (mLblOfflineCount != null) {
				mLblOfflineCount.releaseBitmap();
				mLblOfflineCount = null;
			}
			
			if (mLblCount != null) {
				mLblCount.releaseBitmap();
				mLblCount = null;
			}
		}
	}
	
	
	/**
	 * Pairs a group with its cached row. A null view or holder makes getView inflate and bind a
	 * new row.
	 */
	private class ItemData {
		public View view = null;
		public ViewHolder holder = null;
		public NodeGroup nodeGroup;
		
		
		public ItemData(NodeGroup group) {
			nodeGroup = group;
		}
	}
}
