/*
 * Runs the app's long-lived Android service, which holds the SQLite debug log, the preferences,
 * one prototype per supported node type, and the live lists of nodes and gateways. onCreate opens
 * the databases, starts the DBWriter thread, stores identity values in preferences, registers the
 * prototypes, and rebuilds saved nodes from ManagerSettings through getNode. getNode finds a node
 * by MAC or clones the first prototype with a matching product id. startNetMgr stops the
 * NetworkManager and gateways, drops every node whose product id lacks PID_FLAG_SPEC, and starts a
 * new manager; gateway disconnects can call it again. Registered listeners are called under
 * _delegateArray's lock, and the static log helpers reach the running service through _instance.
 */
package com.tortenex.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import com.tortenex.common.DBHelper;
import com.tortenex.common.DBWriter;
import com.tortenex.common.DebugLog;
import com.tortenex.common.Define;
import com.tortenex.common.Helper;
import com.tortenex.common.ManagerSettings;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.controlrule.RuleManager;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.NodeAI;
import com.tortenex.service.node.NodeBroadLinkIr;
import com.tortenex.service.node.NodeCH2O;
import com.tortenex.service.node.NodeCH2O_WiFi;
import com.tortenex.service.node.NodeCO;
import com.tortenex.service.node.NodeCO2;
import com.tortenex.service.node.NodeCO2_Bestom;
import com.tortenex.service.node.NodeCO2_WiFi;
import com.tortenex.service.node.NodeCO_Bestom;
import com.tortenex.service.node.NodeCO_LED;
import com.tortenex.service.node.NodeDI;
import com.tortenex.service.node.NodeDO;
import com.tortenex.service.node.NodeDoor;
import com.tortenex.service.node.NodeDoor_Bestom;
import com.tortenex.service.node.NodeDoor_BestomRect;
import com.tortenex.service.node.NodeGas;
import com.tortenex.service.node.NodeLight;
import com.tortenex.service.node.NodeLightFan;
import com.tortenex.service.node.NodeMeter;
import com.tortenex.service.node.NodeMeterV2;
import com.tortenex.service.node.NodePIR;
import com.tortenex.service.node.NodePIR_Bestom;
import com.tortenex.service.node.NodePM25;
import com.tortenex.service.node.NodePM25_WiFi;
import com.tortenex.service.node.NodePushMsg;
import com.tortenex.service.node.NodeRemoteController;
import com.tortenex.service.node.NodeSiren;
import com.tortenex.service.node.NodeSiren_Bestom;
import com.tortenex.service.node.NodeSmoke;
import com.tortenex.service.node.NodeSmoke_Bestom;
import com.tortenex.service.node.NodeStkIr;
import com.tortenex.service.node.NodeTHZ;
import com.tortenex.service.node.NodeTHZ_Battery;
import com.tortenex.service.node.NodeTHZ_Battery_Bestom;
import com.tortenex.service.node.NodeUV_Bestom;
import com.tortenex.service.node.NodeUkMeter;
import com.tortenex.service.node.NodeVStarCamera;
import com.tortenex.service.node.NodeWallSwitch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class CoreService extends BaseService {
	/**
	 * Set in onCreate; the static log helpers return early while it is null, so log calls made
	 * before onCreate are dropped.
	 */
	private static CoreService _instance;
	private IBinder _binder = new CoreServiceBinder();
	/**
	 * Guarded by its own monitor in register, unregister and every notify method; regDelegate
	 * skips null and duplicates.
	 */
	private ArrayList<ICoreServiceCallback> _delegateArray = new ArrayList<ICoreServiceCallback>();
	private DBHelper _dbHelper;
	private SQLiteDatabase _writeDB;
	private SQLiteDatabase _readDB;
	private DBWriter _dbWriter;
	private Scenario _scenario;
	private PreferencesWrap _prefs;
	/**
	 * Prototypes built with null arguments; getNode searches them in insertion order by product id
	 * and calls createInstance on the first match.
	 */
	private List<Node> _supportList;
	private List<Gateway> _gatewayCollection;
	/**
	 * Live nodes; every method here that changes or walks this list synchronizes on the list
	 * itself.
	 */
	private List<Node> _nodeCollection;
	public Helper helper;
	public static StkLog Log = new StkLog("CoreSerivce");
	private ServiceStatus _status = ServiceStatus.Idle;
	private NetworkManager _netMgr;
	/**
	 * Separate lock so swapping the NetworkManager does not hold the node or gateway locks.
	 */
	private Object _netMgrLock = new Object();
	public String pushServerState = "push_off";
	private String _wifiMac;
	private ManagerSettings _settingsMgr;
	/**
	 * Set only when stopNetMgr actually stops a running manager.
	 */
	private boolean _closeNetMgrBecauseAuthFailed;


	private ArrayList<String> _irMacList = new ArrayList();
	/**
	 * Created by the first writeDLog call and reused after that.
	 */
	public static SimpleDateFormat dLogDateFormat;

	public static CoreService getInstance(){
		return _instance;
	}


	/**
	 * Returned from onBind, so bound clients call getService to reach this running instance
	 * directly.
	 */
	public class CoreServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }
	@Override
	public void onCreate() {
		Log.v("onCreate");
		// An exception stops the rest of setup, but the finally block still runs super.onCreate.
		try{
			// Set first so that clearDLog(2) below, and any static log call, finds the instance.
			_instance = this;

			helper = new Helper(this, true);

			_dbHelper = new DBHelper(this);
			// getDebugLogCollection reads through _readDB while DBWriter writes through _writeDB.
			_writeDB = _dbHelper.getWritableDatabase();
			_readDB = _dbHelper.getReadableDatabase();

			_dbWriter = new DBWriter(_writeDB);
			// The writer thread must run before clearDLog queues its delete.
			_dbWriter.start();
			// Queues removal of DLog rows older than two days.
			clearDLog(2);


			_prefs = new PreferencesWrap(this);

			_supportList = new ArrayList<Node>();
			_gatewayCollection = new ArrayList<Gateway>();
			_nodeCollection = new ArrayList<Node>();


			WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();

			_wifiMac = wifiInfo.getMacAddress();

			// getMacAddress can return null; the colons are stripped, so "aa:bb:cc:dd:ee:ff"
			// becomes "aabbccddeeff" for getGuid.
			if(_wifiMac != null){
				_wifiMac = _wifiMac.replace(":","");
			}


			// getGuid needs _wifiMac and _prefs to be set, so it must come after both; storing the
			// result keeps a random GUID stable across later starts.
			String str = getGuid();
			_prefs.putString("Pref_Guid", str);
			Log.i("Guid[" + str + "]");

			str = Build.VERSION.RELEASE;

			_prefs.putString("Pref_Ver", str);
			Log.i("OS Ver[" + str + "]");


			// getPackageInfo can throw NameNotFoundException, which the outer catch logs.
			str = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			_prefs.putString("Pref_AppVer", str);
			Log.i("App Ver[" + str + "]");


			/// commit to file
			_prefs.commit();


			// The add order is the search order in getNode, so if two prototypes shared a product
			// id, the earlier one would win.
			_supportList.add(new NodePushMsg(this, null, null));

			
			
			
			_supportList.add(new NodeVStarCamera(this, null, null));

			_supportList.add(new NodeBroadLinkIr(this, null, null));
			_supportList.add(new NodeSiren(this, null, null));
			_supportList.add(new NodePIR(this, null, null));
			_supportList.add(new NodeSmoke(this, null, null));
			_supportList.add(new NodeCO(this, null, null));
			_supportList.add(new NodeTHZ_Battery(this, null, null));
			_supportList.add(new NodeTHZ(this, null, null));
			_supportList.add(new NodeMeter(this, null, null));
			_supportList.add(new NodeDO(this, null, null));
			_supportList.add(new NodeDI(this, null, null));
			_supportList.add(new NodeDoor(this, null, null));
			_supportList.add(new NodeCO2(this, null, null));
			_supportList.add(new NodeRemoteController(this, null, null));
			_supportList.add(new NodeWallSwitch(this, null, null));
			_supportList.add(new NodeUkMeter(this, null, null));
			_supportList.add(new NodeLightFan(this, null, null));
			_supportList.add(new NodeMeterV2(this, null, null));
			_supportList.add(new NodeStkIr(this, null, null));
			_supportList.add(new NodeAI(this, null, null));
			_supportList.add(new NodeCO_LED(this, null, null));

			_supportList.add(new NodeDoor_Bestom(this, null, null));
			_supportList.add(new NodeDoor_BestomRect(this, null, null));
			_supportList.add(new NodePIR_Bestom(this, null, null));
			_supportList.add(new NodeSiren_Bestom(this, null, null));
			_supportList.add(new NodeTHZ_Battery_Bestom(this, null, null));
			_supportList.add(new NodeUV_Bestom(this, null, null));
			_supportList.add(new NodeCO_Bestom(this, null, null));
			_supportList.add(new NodeCO2_Bestom(this, null, null));
			_supportList.add(new NodePM25(this, null, null));
			_supportList.add(new NodeCH2O(this, null, null));
			_supportList.add(new NodeLight(this, null, null));
			_supportList.add(new NodeSmoke_Bestom(this, null, null));
			_supportList.add(new NodeGas(this, null, null));
			_supportList.add(new NodeCO2_WiFi(this, null, null));
			_supportList.add(new NodePM25_WiFi(this, null, null));
			_supportList.add(new NodeCH2O_WiFi(this, null, null));



			for (Node node : _supportList) {
				// The product id is printed as four hex digits; for example, 255 prints as 0x00FF.
				Log.i("Support [0x%04X] %s", node.getProductId(), node.getName());
			}

			// Must exist before the loop below reads the NodeCollection keys.
			_settingsMgr = new ManagerSettings(this);

			// getNode adds new nodes through addNode, which takes this same lock again; Java
			// monitors are reentrant, so this does not block.
			synchronized(_nodeCollection) {
				_nodeCollection.clear();
		        
		 		// With exist true and no gateway, this creates the node without saving, rule
		 		// loading or a listener notification.
		 		Node node = getNode("FF:FF:FF:FF:EE:EE:EE:EE", 0x8FF, null, true, true, false, (byte) 0, false);
		 		
		 		if (node != null) {
		 			node.setConnected(true);
		 		}


				// load nodes
				List<String> nodeList = _settingsMgr.getKeyList("NodeCollection");
				// Each key has the form "productId,mac"; for example, "2048,AA:BB" splits into
				// ["2048","AA:BB"]. A non-numeric id throws, and the outer catch then abandons the
				// remaining keys.
				for (String key: nodeList) {
					String []items = key.split(",");
					
					if (items.length != 2) {
						continue;
					}
					
					int productId = Integer.parseInt(items[0]);
					String mac = items[1];
					

					// invalid product id
					if (!Tools.chkFlag(productId, Node.PID_FLAG_SPEC)) {
						continue;
					}
					
					// Returns the existing node if this MAC was already loaded; otherwise it
					// clones the matching prototype and adds it to the collection.
					node = getNode(mac, productId, null, true, true, false, (byte) 0, false);
					
					if (node == null) {
						continue;
					}
					
					String json = _settingsMgr.get("NodeCollection", key, "");
					
					// With empty stored JSON, the node stays in the collection but keeps no loaded
					// settings and stays unconnected.
					if (json.length() == 0) {
						continue;
					}
					
					node.loadSettings(json);							
					node.setConnected(true);
				}
			}
		} catch (Exception e){
			Log.e(e);
		} finally {
			super.onCreate();
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	
	@Override
	public void onDestroy() {
		Log.v("onDestroy");

		// Listeners are dropped first so that the teardown below raises no callbacks to them.
		_delegateArray.clear();
		
		stopNetMgr("onDestroy", false);
		clearAllGateway("onDestroy");
		_gatewayCollection = null;

		synchronized(_nodeCollection) {
	        for (Node node : _nodeCollection) {
	        	node.destroy();
	        }
	        
	        _nodeCollection.clear();
		}
        
        _nodeCollection = null;

		// The writer thread is stopped before the database it writes to is closed.
		if (_dbWriter != null) {
			_dbWriter.stopThread();
			_dbWriter = null;
		}

		if (_readDB != null) {
			_readDB.close();
		}

		if (_writeDB != null) {
			_writeDB.close();
		}

		if (_dbHelper != null) {
			_dbHelper.close();
		}

		super.onDestroy();
		
		
		// Ends the whole app process after teardown, so all static state, including _instance,
		// goes with it.
		Process.killProcess(Process.myPid());	
	}

	
	/**
	 * Returns "mb" plus the MAC, such as "mbaabbccddeeff". With no usable MAC, it returns the
	 * stored Pref_Guid when that starts with "mb" and is not "mb020000000000"; otherwise it
	 * returns "mb" plus the 32 hex characters of a random UUID. It stores nothing itself; onCreate
	 * saves the result.
	 */
	public String getGuid() {
		if (_wifiMac == null || (_wifiMac != null && _wifiMac.compareTo("020000000000") == 0)) {
			String guid = _prefs.getString("Pref_Guid", "");
			
			if (guid.indexOf("mb") != 0 || guid.compareTo("mb020000000000") == 0) {
				UUID uuid = UUID.randomUUID();
				String uuidStr = uuid.toString();
				String noDashStr = uuidStr.replace("-", "");
				return "mb" + noDashStr;
			}
			
			return guid;
		} else {
			return "mb" + _wifiMac;
		}
	}

	/**
	 * Falls back to Define.SERVER_IP when no address has been saved.
	 */
	public String getCloudIp() {
        return _prefs.getString("key_cfg_system_server_ip", Define.SERVER_IP);
	}

	public void setCloudIp(String newIp) {
		Log.i("Cloud Ip Changed[%s -> %s]", getCloudIp(), newIp);
		
		_prefs.putString("key_cfg_system_server_ip", newIp);
		_prefs.commit();
	}
	
	public String getUserName() {
		return _prefs.getString("key_cfg_system_account_username", "");
	}

	
	public String getPassword() {
		return _prefs.getString("key_cfg_system_account_password", "");
	}
	


	public ServiceStatus getStatus() {
		return _status;
	}
	
	
	
	/**
	 * Logs and notifies listeners even when the new status equals the old one.
	 */
	public void setStatus(ServiceStatus s) {
		Log.i("[setStatus] %s -> %s", _status, s);
		_status = s;
		
		notifyCoreServiceStatusChanged();
	}



    /**
     * Any exception, including a null _netMgr, yields an empty string.
     */
    public String getConnectProcessStatus() {
        synchronized (_netMgrLock) {
            try{
                return _netMgr.getStatus();
            }catch (Exception e){
                return "";
            }
        }
    }
	
	@Override
	public void onNetworkChanged(boolean isConnected, boolean isWifi) {
		this.pushServerState = "push_off";
		super.onNetworkChanged(isConnected, isWifi);

		startNetMgr("onNetworkChanged");
	}

	
	
	public void removeNode(Node node) {
		synchronized(_nodeCollection) {
			if (_nodeCollection.contains(node)) {
				_nodeCollection.remove(node);
			}
		}
	}
	
	
	public ManagerSettings getSettingsMgr() {
		return _settingsMgr;
	}

	

	/**
	 * When productId equals the given gateway's id, it returns the gateway itself. Otherwise an
	 * existing node matched by MAC always takes the new bridgeId, moves to gw and reloads its
	 * rules only when resetRule is set, and has its connected flag raised but never lowered. With
	 * no match and create false it returns null; otherwise it clones a prototype, and exist
	 * decides whether the node is announced as new.
	 */
	private Node getNode(String mac, int productId, Gateway gw, boolean create, boolean exist, boolean isConnected, byte bridgeId, boolean resetRule) {
		if (gw != null && productId == gw.getProductId()) {
			return gw;
		}
		
		
		synchronized(_nodeCollection) {
	        for (Node n : _nodeCollection) {
	            // The comparison is exact and case-sensitive, so "aa:bb" and "AA:BB" count as
	            // different nodes.
	            if (n.getMac().compareTo(mac) == 0) {
	                n.bridgeId = bridgeId;

		        	// move the node to the new gateway and reload its rules
		        	if (gw != null && n._gateway != gw && resetRule) {
		        		n._gateway = gw;
		        		gw.getRuleManager(bridgeId).loadRules();
		        	}

		        	// update from false to true
		        	if (n.getConnected() == false && isConnected != n.getConnected()) {
						n.setConnected(isConnected);
						notifyNodeStatusChanged(n);
		        	}
		        	return n;
	            }
	        }
		}
		
		
		if (!create) {
            return null;
        }


        // Only the first prototype with this product id is used; if none matches, the method
        // returns null.
        for (Node n : _supportList) {
        	
            if (n.getProductId() != productId) {
            	continue;
            }

			Node node = n.createInstance(gw, mac);
            addNode(node);

	        node.bridgeId = bridgeId;

	        // Rules load after the node has been added and its bridgeId set.
	        if (gw != null && resetRule) {
	        	gw.getRuleManager(bridgeId).loadRules();
	        }

	        if (exist) {
	           Log.i("Exist " + node.getAlias() + " " + node.getMac() + " found");		        

	           // Raw product id 0x800 skips the cloud alias sync; both branches set the connected
	           // flag the same way.
	           if (node.getRawProductId() == 0x800) {
					node.setConnected(isConnected);
		        } else {
		            node.setConnected(isConnected);
		            CloudHelper.syncNodeAliasFromCloud(this, node);
		        }
	        } else {
				// Nodes not restored at startup have their settings saved, their alias synced and
				// listeners told; restored nodes are not announced one by one.
				Log.i("New " + node.getAlias() + " " + node.getMac() + " found");
				node.setConnected(isConnected);

				node.saveSettings();
				CloudHelper.syncNodeAliasFromCloud(this, node);
				notifyNodeStatusChanged(node);
	        }
	        
            return node;
        }
        
        return null;
	}
	

	/**
	 * Returns the live list rather than a copy; the lock covers only the return, so callers that
	 * walk it need to lock it themselves.
	 */
	public List<Node> getNodeCollection() {
		synchronized(_nodeCollection) {
			return _nodeCollection;	
		}
	}
	

	public void addNode(Node node) {
		synchronized(_nodeCollection) {
			_nodeCollection.add(node);
		}
	}

	
	/**
	 * Always passes exist false, so any node this overload creates is treated as new.
	 */
	public Node getNode(String mac, int productId, Gateway gw, boolean create, boolean isConnected, byte bridgeId, boolean resetRule) {
		return getNode(mac, productId, gw, create, false, isConnected, bridgeId, resetRule);
	}

	
	
	public void clearAllGateway(String reason) {
		ArrayList<Gateway> gateways;
		synchronized(_gatewayCollection) {
			// Taken out before they stop, so their Disconnect is not taken for a lost link.
			gateways = new ArrayList<Gateway>(_gatewayCollection);
			_gatewayCollection.clear();
		}
		// Each gateway is stopped after the lock is released.
		for (Gateway gw: gateways) {
			gw.stop(reason);
		}
	}


	/**
	 * Acts only on Disconnect for gateways still in the collection. A cloud gateway's disconnect
	 * while Connected restarts the manager and returns without notifying. For local gateways it
	 * counts those disconnected: with 3 gateways and 2 down it logs "2 gateway disconnect"; with
	 * all 3 down while Connected it restarts.
	 */
	public void onGatewayStatusChanged(Gateway gw) {
		Log.i("onGatewayStatusChanged");

		int disconnectCount;

		switch (gw.getStatus()) {
			case Disconnect:
				if (!_gatewayCollection.contains(gw)) break;
				if (gw.isCloud() )		{
					if (getStatus() == ServiceStatus.Connected) {
						Log.i("[onGatewayStatusChanged] Cloud closed, Restart NetMgr");

						startNetMgr("Cloud disconnect");
						return;
					}
				} else {
					// restart only when every gateway is disconnected
					disconnectCount = 0;

					synchronized(_gatewayCollection) {
						for (Gateway gw2: _gatewayCollection) {
							Log.d("[onGatewayStatusChanged] Gateway[" + gw2.getMac() + "] State:" + gw2.getStatus());

							if (gw2.getStatus() == GatewayState.Disconnect) {
								disconnectCount++;
							}
						}
					}

					if (disconnectCount == _gatewayCollection.size()) {
						if (getStatus() == ServiceStatus.Connected) {
                            Log.i("[onGatewayStatusChanged] All gateway closed. Restart NetMgr");
							startNetMgr("All gateway disconnect");
							return;
						}
					} else {
						Log.i("[onGatewayStatusChanged] " + String.valueOf(disconnectCount) + " gateway disconnect, send update information event");
					}
				}
				break;

            default:
                break;
		}

		// Reached in every case except the two restarts, which return early.
		notifyNodeStatusChanged(null);
		notifyCoreServiceStatusChanged();
	}


	public void startNetMgr(String reason) {
		// Unless Define.MQTT is set, a stored account is required to start.
		if (Define.MQTT == false && !_prefs.isHasAccount()) {
			Log.i("No Settings, Don't start NetworkManager");
			return;
		}



		Log.i("startNetMgr, Reason:" + reason);

		synchronized(_netMgrLock) {			
			// The old manager is stopped before gateways and nodes are cleared, then a new one is
			// created at the end.
			if (_netMgr != null) {
				_netMgr.stopThread();
				_netMgr = null;
			}
		}


		clearAllGateway("startNetMgr");
		
        // remove all item in collection except virtual gateway
        synchronized(_nodeCollection) {
        	// Walks backward so that removing an element does not skip the next one.
        	for(int index = _nodeCollection.size() - 1; index >= 0 ;index-- ){
                Node node = _nodeCollection.get(index);
                
                if (!Tools.chkFlag(node.getProductId(), Node.PID_FLAG_SPEC)) {
                	_nodeCollection.remove(node);	
                }
            }	
        }
        
       
        notifyNodeStatusChanged(null);

			
		synchronized(_netMgrLock) {
			_netMgr = new NetworkManager(this);
			// The new manager is told about the network at once, while the lock is still held.
			_netMgr.onNetworkChanged();
		}
	}
	
	
	
	/**
	 * Unlike startNetMgr, this leaves gateways and nodes in place.
	 */
	public void stopNetMgr(String reason, boolean closeBecauseAuthFailed) {
        Log.w("stopNetMgr reason=%s", reason);

        synchronized(_netMgrLock) {
			if (_netMgr != null) {
				_netMgr.stopThread();
				_netMgr = null;

				_closeNetMgrBecauseAuthFailed = closeBecauseAuthFailed;
			}	
		}
	}
	
	
	/**
	 * Returns false when no manager is running.
	 */
	public boolean isCloud() {
		if (_netMgr == null) return false;
		
		return _netMgr.isCloud();
	}
	
	
	
	public List<Gateway> getGatewayCollection() {
		return _gatewayCollection;
	}

	

	/**
	 * Returns a flattened copy of every gateway's rules; on an exception it logs and returns
	 * whatever was collected so far.
	 */
	public List<ControlRule> getControlRuleCollection() {
		List<ControlRule> ruleCollection = new ArrayList<ControlRule>();
		
		try
		{
			synchronized (_gatewayCollection) {
				for (Gateway gw: _gatewayCollection) {
					ArrayList<RuleManager> rmList = gw.getRuleManagerList(); 
					
					synchronized (rmList) {
						for (RuleManager rm: rmList) {
							List<ControlRule> crList = rm.getRules();
							
							for (ControlRule cr: crList) {
								ruleCollection.add(cr);	
							}	
						}
					}
				}	
			}
		} catch (Exception e) {
			Log.e(e);
		}

		
		return ruleCollection;
	}

	public Scenario getScenario() {
		// Loaded once from preferences, defaulting to Home, then cached.
		if (_scenario == null) {
			_scenario = Scenario.findById(_prefs.getInt("Pref_Scenario", Scenario.Home.id));
		}
		
		return _scenario;
	}

	
	/**
	 * Always saves the id; when sendToGateway is set, each gateway receives it as a string, such
	 * as id 2 as "2". Listeners are not notified here.
	 */
	public void setScenario(Scenario scenario, boolean sendToGateway) {
		_scenario = scenario;

        _prefs.putInt("Pref_Scenario", _scenario.id);
        _prefs.commit();

        
        if (sendToGateway) {
        	Log.i("Set Scenario[" + scenario.getLangName(this) + "] to Gateway");
            for (Gateway gw : _gatewayCollection) {
            	gw.OID_GW_CTRL_SCENARIO.set(String.valueOf(scenario.id), false);
            }
        }
	}


	public List<Node> getAllSupportList() {
		return _supportList;	
	}
	


	public void disableAllSirens() {
		// Built only to read the siren product id; nodes with that id are cast, and those whose
		// buzzer state is "1" are switched off.
		NodeSiren siren = new NodeSiren(null, null, null);

		synchronized (_nodeCollection) {
	        for (Node node : _nodeCollection) {
	        	if (node.getProductId() == siren.getProductId()) {
	        		NodeSiren buzzer = (NodeSiren) node;
	        		
	        		if (buzzer.OID_DEV_INFO_BUZZER_STATE.match("1")) {
	        			buzzer.OID_DEV_CTRL_BUZZER.setTrigger(false);
	        		}
	        	}
	        }	
		}
	}
	

	/**
	 * Works only in cloud mode. Nodes on that bridge, except those whose product id carries
	 * PID_FLAG_SPEC, are marked disconnected but stay in the collection; then each gateway is told
	 * to drop the bridge.
	 */
	public void removeBridgeItem(byte bridgeId) {
		if (!isCloud()) {
			return;
		}
		
		synchronized (_nodeCollection) {
            for (int i = _nodeCollection.size(); i > 0 ; i--) {
                Node node = _nodeCollection.get(i-1);

                if (node.bridgeId != bridgeId || Tools.chkFlag(node.getProductId(), Node.PID_FLAG_SPEC)) {
					continue;
				}

				node.setConnected(false);
			}

			notifyNodeStatusChanged(null);
		}
		
		
		synchronized(_gatewayCollection) {
			for (Gateway gw : _gatewayCollection) {
				gw.removeBridgeItem(bridgeId);
			}	
		}
	}

    /**
     * Reconnects under the new account by rebuilding the manager, gateways and non-flagged nodes
     * through startNetMgr.
     */
    public void onAccountChanged(String userName, String password) {
        Log.w("AccountChanged username:%s. Reconnect", userName);

		startNetMgr("Account Change");
    }

    public void regDelegate(ICoreServiceCallback v) {
        if (v == null) return;

        synchronized (_delegateArray) {
            if (!_delegateArray.contains(v)) {
                _delegateArray.add(v);
            }
        }
    }

    public void unRegDelegate(ICoreServiceCallback v) {
        if (v == null) return;

        synchronized (_delegateArray) {
            if (_delegateArray.contains(v)) {
                _delegateArray.remove(v);
            }
        }
    }

	/**
	 * Listeners run while the lock is held; a callback that registers or unregisters on the same
	 * thread changes the list mid-iteration and throws ConcurrentModificationException.
	 */
	public void notifyCoreServiceStatusChanged() {
		synchronized (_delegateArray) {
			for (ICoreServiceCallback v: _delegateArray) {
				v.onCoreServiceStatusChanged();
			}
		}
	}

	
    public void notifyNodeStatusChanged(Node node) {
        synchronized (_delegateArray) {
            for (ICoreServiceCallback v : _delegateArray) {
                v.onNodeStatusChanged(node);
            }
        }
    }

    public void notifyScenarioChanged(Scenario scenarioId) {
        synchronized (_delegateArray) {
            for (ICoreServiceCallback v : _delegateArray) {
                v.onScenarioChanged(scenarioId);
            }
        }
    }

	public void notifyControlRuleChanged(Gateway gw) {
		synchronized (_delegateArray) {
			for (ICoreServiceCallback v : _delegateArray) {
				v.onControlRuleChanged(gw);
			}
		}
	}

	public void notifySceneCompleted() {
		synchronized (_delegateArray) {
			for (ICoreServiceCallback v : _delegateArray) {
				v.onSceneCompleted();
			}
		}
	}

	// 取得有Control 權限的Gateway
	public String[] getCtrlableGateway() {
		// Stored as one comma-separated string under Pref_CtrlableGateway; an empty value yields
		// an empty array.
		PreferencesWrap pref = new PreferencesWrap(this);
		String allGateway = pref.getString("Pref_CtrlableGateway", "");

		if (TextUtils.isEmpty(allGateway)) {
			return new String[0];
		} else {
			return allGateway.split(",");
		}
	}

	// 增加有Control 權限的Gateway
	public void addCtrlableGateway(String mac) {
		// Duplicates are matched ignoring case: with "AA" already stored, adding "aa" changes
		// nothing; the first entry is stored without a leading comma.
		PreferencesWrap pref = new PreferencesWrap(this);
		String allGateway = pref.getString("Pref_CtrlableGateway", "");
		String[] macAry = allGateway.split(",");

		if (!TextUtils.isEmpty(allGateway)) {
			for (String item : macAry) {
				if (item.compareToIgnoreCase(mac) == 0 ) {
					Log.w("Gateway %s already in ctrlable list");
					return;
				}
			}

			allGateway += "," + mac;
		} else {
			allGateway = mac;
		}

		pref.putString("Pref_CtrlableGateway", allGateway);
		pref.commit();
	}

	// 移除有Control 權限的Gateway
	public void removeCtrlableGateway(String mac) {
		// Removes every entry that matches ignoring case and rejoins the rest; for example,
		// "A,B,C" with "b" removed becomes "A,C".
		PreferencesWrap pref = new PreferencesWrap(this);
		String allGateway = pref.getString("Pref_CtrlableGateway", "");

		if (TextUtils.isEmpty(allGateway)) {
			Log.w("NO ANY Ctrlable Gateway!!");
			return;
		}

		String[] macAry = allGateway.split(",");
		StringBuilder sb = new StringBuilder();

		for(String item: macAry) {
			if (item.compareToIgnoreCase(mac) != 0) {
				if (sb.length() > 0) {
					sb.append(",");
				}

				sb.append(item);
			}
		}

		pref.putString("Pref_CtrlableGateway", sb.toString());
		pref.commit();
	}


    /**
     * Deletes DLog rows whose Time is more than day days old. Times are written in GMT as
     * "yyyy-MM-dd HH:mm", which sorts as text in time order, so the string comparison works. The
     * delete is queued rather than run at once.
     */
    public static void clearDLog(int day) {
		try {
			CoreService s = CoreService.getInstance();
	        if (s == null) return;
	        
	        // The noDB log variants keep this message and any error out of the DLog table itself.
	        Log.noDB_w("clear DLog !!!");

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, - 1 * day);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            String d = sdf.format(cal.getTime());

            s._dbWriter.addLog("delete from [DLog] where [Time] < '" + d + "'", false);
	        
		} catch (Exception e) {
            Log.noDB_e(e);
        }
    } 
 
    
    /**
     * Builds an insert with the current GMT time to the second and doubles single quotes in txt,
     * so "it's" is stored as "it''s". When sync is set it uses addSpecLog instead of the normal
     * queue; errors go only to the noDB log.
     */
    public static void writeDLog(String level, String txt, boolean sync) {
		try {
	        CoreService s = CoreService.getInstance();
	        
	        if (s == null) return;  
			if (s._dbWriter == null) return;  
			if (dLogDateFormat == null) {
				dLogDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				dLogDateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
			}
			
			StringBuilder sb = new StringBuilder();

			sb.append("insert into [DLog] ([Time], [Level], [Desc]) Values(");
			sb.append("'" + dLogDateFormat.format(new Date()) + "'");
			sb.append(",");
			sb.append("'" + level + "'");
			sb.append(",");
			sb.append("'" + txt.replace("'","''")  + "'");
			sb.append(")");

			if (sync) {
                s._dbWriter.addSpecLog(sb.toString());
            } else {
                s._dbWriter.addLog(sb.toString(), false);
            }
		} catch (Exception e) {
            Log.noDB_e(e);
        }
	}

    public static void writeDLog(String level, String txt) {
		writeDLog(level, txt, false);
    }

    /**
     * Returns at most 5000 rows, newest Id first, reading under the _dbHelper lock; each Id is
     * formatted as eight hex digits, so 255 becomes "000000ff". Any error yields the rows gathered
     * so far.
     */
    public static ArrayList<DebugLog> getDebugLogCollection() {
        ArrayList<DebugLog> collection = new ArrayList<DebugLog>();

		try {
			CoreService s = CoreService.getInstance();

			if (s == null) return collection;

			synchronized (s._dbHelper) {
				Cursor cursor = s._readDB.rawQuery("select [Id], [Time], [Level], [Desc] from [DLog] order by [Id] desc limit 5000",
						null);

				int count = cursor.getCount();

				if (count == 0) {
					cursor.close();
					return collection;
				}

                cursor.moveToFirst();

                for (int i = 0; i < count; i++) {
					DebugLog d = new DebugLog();

					d.Id = String.format("%08x", cursor.getInt(0));
					d.Time = cursor.getString(1);
					d.Level = cursor.getString(2);
					d.Desc = cursor.getString(3);

					collection.add(d);
					cursor.moveToNext();
				}

				cursor.close();
			}
		} catch (Exception e) {
            Log.noDB_e(e);
        }

        return collection;
    }

}
