/*
 * Represents one gateway connection as a node, either over a TCP stream or over MQTT. It registers
 * the gateway's OIDs, whose parsers and providers encode and decode scenario, scene, event and
 * control-rule traffic. connect() picks a connector, and the connector's listener starts the
 * sender and receiver threads. disconnect() tears them down and may reconnect after a short random
 * delay, while a retry counter and the auth state decide when to give up. Control-rule files move
 * in 1400-byte parts, framed per bridge and tracked in BigFileInfo entries. sendCommand pairs with
 * setWaitReplyFlag and clearWaitReplyFlag through a single awaited-OID slot and a result map.
 */
package com.tortenex.service.node;

import static com.tortenex.service.node.property.OID.DataProvider_Empty;

import android.os.Handler;
import android.os.HandlerThread;

import com.tortenex.common.CircularBuffer;
import com.tortenex.common.Define;
import com.tortenex.common.StkLog;
import com.tortenex.service.CoreService;
import com.tortenex.service.CtrlableInfo;
import com.tortenex.service.EHomeReceiver;
import com.tortenex.service.EHomeSender;
import com.tortenex.service.GatewayState;
import com.tortenex.service.Parser.IParser;
import com.tortenex.service.Parser.JenNetParser;
import com.tortenex.service.Parser.MqttHaParser;
import com.tortenex.service.Parser.MqttJnParser;
import com.tortenex.service.Scenario;
import com.tortenex.service.SessionId;
import com.tortenex.service.connector.IConnector;
import com.tortenex.service.connector.MqttConnecter;
import com.tortenex.service.connector.TcpConnecter;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.controlrule.RuleManager;
import com.tortenex.service.node.property.OID;
import com.tortenex.service.node.property.OID.DataParser;
import com.tortenex.service.node.property.OID.DataProvider;
import com.tortenex.service.node.property.OID.MultiDataProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * Its product ids are fixed at 202, and it cannot create child instances, because createInstance
 * always returns null.
 */
final public class Gateway extends Node {

	/**
	 * Passed to clearWaitReplyFlag, this OID releases the awaited reply even when the awaited OID
	 * has a different ID, provided both OIDs have the same owner.
	 */
	public OID OID_UI_CTRL_CLEAR_WAITFLAG = OID.reg(this, "OID_UI_CTRL_CLEAR_WAITFLAG",  0xFFCA0001);
	
	// Gateway Info
	public OID OID_GW_INFO_NODE_LIST = OID.reg(this,       "OID_GW_INFO_NODE_LIST",            0x0408, 0x0302).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			// The reply is a count byte followed by 10-byte entries: an 8-byte MAC, then an uplink
			// LQI byte and a downlink LQI byte. With a count of 2, the second entry's MAC sits at
			// offset+11..offset+18 and its LQIs at offset+19 and offset+20. The parser only logs
			// and returns an empty string.
			int nodeCount = data.getInt(offset);

			for (int i = 0; i < nodeCount; i++) {
				String       nodeMAC = helper.bytes.toString(data, offset + 1 + i * 10, 8);

				String uplinkLQI     = String.valueOf(data.getInt(offset + 1 + i * 10 + 8));
				String downlinkLQI   = String.valueOf(data.getInt(offset + 1 + i * 10 + 9));
				Log.i("[NodeList] " + nodeMAC + ", _uplinkLQI=" + uplinkLQI + ", _downlinkLQI=" + downlinkLQI);
			}
			return "";
		}
	}).setGetProvider(DataProvider_Empty);


	// Gateway Control
	public OID OID_GW_CTRL_AUTH               = OID.reg(this,       "OID_GW_CTRL_AUTH",                 0x0501);
	
	// Gateway Info
	public OID OID_GW_INFO_NODE_STATUS        = OID.reg(this,       "OID_GW_INFO_NODE_STATUS",          0x0502).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			return "";
		}
	}).setGetProvider(DataProvider_Empty);
	
	public OID OID_GW_INFO_TIMEZONE           = OID.reg(this,       "OID_GW_INFO_TIMEZONE",             0x0508).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			return _service.helper.bytes.toRealString(data, offset, len);
		}
	}).setGetProvider(DataProvider_Empty);
	
	// Control Rule
	public OID OID_GW_CTRL_SCENARIO           = OID.reg(this,       "OID_GW_CTRL_SCENARIO",             0x0551).setSessionId(SessionId.ToControlRuleDaemon).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			// The scenario ID is two bytes, high byte first, so bytes 0x01, 0x02 give 258.
			int scenario = (data.getInt(offset)*256 + data.getInt(offset + 1));
			
			if (scenario == 0xFFFF) // Home scenario ID
				_service.setScenario(Scenario.Home, true);
			else
				_service.setScenario(Scenario.findById(scenario), false);
			
			// Reads the value back from the service, so the listeners and the returned string get
			// the scenario as resolved by setScenario rather than the raw ID.
			_service.notifyScenarioChanged(_service.getScenario());
			
			return _service.getScenario().toString();
		}
	}).setGetProvider(DataProvider_Empty).setSetProvider(new DataProvider() {
		@Override
		public byte[] get(OID oid, String jsonStr) {
			return helper.str.toByteArray(jsonStr, 2);
		}
	});

	/**
	 * Holds one entry per bridge ID, created by the control-rule get parser. Its support flag
	 * tells the multi-set provider below whether to send the rule file in framed 1400-byte parts
	 * or as one unframed block.
	 */
	private ArrayList<BigFileInfo> _BigFileInfoList = new ArrayList<BigFileInfo>();

	public OID OID_GW_CTRL_CONTROL_RULE_V2    = OID.reg(this,       "OID_GW_CTRL_CONTROL_RULE_V2",              0x0556).setSessionId(SessionId.ToControlRuleDaemon).setMultiSetProvider(new MultiDataProvider() {
		@Override
		public int getTotalCount(OID oid) {
			// Until a bridge has replied once in chunked form, everything goes out as a single
			// part.
			BigFileInfo bigInfo = getBigFileInfo(oid.bridgeId);
			if (bigInfo == null)
				return 1;

			if (bigInfo.support == false)
				return 1;

			try {
				RuleManager ruleMgr = getRuleManager(oid.bridgeId);

				String fileName = _service.helper.getBasePath() + ruleMgr.getRuleFileName(true);

				// Opening in "rw" mode creates the file if it is absent, so a missing rule file
				// gives length 0 and a count of 0.
				RandomAccessFile raf = new RandomAccessFile(fileName, "rw");

				int len = (int) raf.length();
				raf.close();

				// Float division before ceil rounds up any partial part: a 2801-byte file gives
				// 2.0007 and then 3 parts.
				int count = (int)Math.ceil(len / 1400f);

				Log.i("CtrlV2 BigFile Type. Count=%d", count);

				return count;
			} catch (Exception ex) {
				Log.e(ex);
				// Zero parts are reported on any failure, such as an I/O error or a null rule
				// manager.
				return 0;
			}
		}

		@Override
		public byte[] get(OID oid, int index, String jsonStr) {
			RuleManager ruleMgr = getRuleManager(oid.bridgeId);

			String fileName = _service.helper.getBasePath() + ruleMgr.getRuleFileName(true);
			try {
				RandomAccessFile raf = new RandomAccessFile(fileName, "rw");

				int fileLen = (int) raf.length();

				byte[] allData = new byte[fileLen];
				raf.seek(0);
				raf.readFully(allData);
				raf.close();

				BigFileInfo bigInfo = getBigFileInfo(oid.bridgeId);
				if (bigInfo == null) {
					Log.i("CtrlV2 Set. BridgeId=%d, fileName=%s", oid.bridgeId, fileName);
					return allData;
				}

				if (bigInfo.support == false) {
					Log.i("CtrlV2 Set. BridgeId=%d, fileName=%s", oid.bridgeId, fileName);
					return allData;
				}

				// The count is recomputed the same way as in getTotalCount. Every part is 1400
				// bytes except the last, which carries the remainder: a 3000-byte file has 3
				// parts, and index 2 has length 3000 - 2800 = 200.
				int count = (int)Math.ceil(allData.length / 1400f);
				int len;
				if (index == (count -1))
					len = allData.length - (index * 1400);
				else
					len = 1400;

				int pos = index * 1400;

				// The 3-byte header is a zero byte, which the get parser below reads as the
				// chunk-support marker, then the part count and the part index, each stored as a
				// single byte.
				byte[] retData = new byte[3 + len];
				retData[0] = 0;
				retData[1] = (byte)count;
				retData[2] = (byte)index;

				for (int i = 0; i < len; i++) {
					retData[3 + i] = allData[pos + i];
				}

				Log.i("CtrlV2 Set. BridgeId=%d, fileName=%s, BigFile(%d/%d), PartLen=3+%d", oid.bridgeId, fileName, index+1, count, len);
				return retData;
			} catch (Exception ex) {
				Log.e(ex);
				// An empty array is returned for any read failure.
				return new byte[0];
			}
		}
	}).setSetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			return  null;
		}
	}).setGetProvider(DataProvider_Empty)
	  .setGetParser(new DataParser() {
		 	@Override
	  		public String parse(OID oid, CircularBuffer data, int offset, int len) {
				// Reassembles a rule file sent by the gateway for this bridge. The bridge's
				// support flag is decided again from every reply: a reply of at least 3 bytes
				// whose first byte is 0 counts as chunked.
				BigFileInfo bigInfo = getBigFileInfo(oid.bridgeId);
				if (bigInfo == null)
					bigInfo = addBigFileInfo(oid.bridgeId);

				bigInfo.support = false;
				if (len >= 3) {
					if (data.getInt(offset + 0) == 0) {
						bigInfo.support = true;
					}
				}

			 	int start, count, index;
			 	if (bigInfo.support) {
			 		start = 3;
			 	} else {
			 		start = 0;
			 	}

			 	if (bigInfo.support) {
					count = data.getInt(offset + 1);
				} else {
					count = 1;
				}

			 	if (bigInfo.support) {
					index = data.getInt(offset + 2);
				} else {
					index = 0;
				}

			 	// The payload length excludes the 3-byte header when chunked. An unframed reply is
			 	// taken whole as part 0 of 1.
			 	int rLen = len - start;

			 	// Index 0 starts a new transfer, so parts must arrive in order starting at 0. A
			 	// chunked transfer reserves count*1400 bytes as an upper bound, and an unframed
			 	// one reserves exactly its payload.
			 	if (index == 0) {
			 		bigInfo.fullBytesLength = 0;
			 		if (bigInfo.support)
						bigInfo.fullBytes = new byte[count * 1400];
					else
						bigInfo.fullBytes = new byte[rLen];
				}

			 	int pos = index * 1400;
				// Rejects parts that would fall outside the buffer. With count 3 the buffer is
				// 4200 bytes, and index 2 with 200 bytes writes 2800..2999, which is accepted. A
				// part arriving before any index 0 finds the buffer null and is dropped.
				if (rLen < 0 || index >= count || bigInfo.fullBytes == null || pos + rLen > bigInfo.fullBytes.length) {
					Log.w("CtrlV2 Get. BridgeId=%d, invalid part (%d/%d), PartLen=%d", oid.bridgeId, index + 1, count, rLen);
					return "";
				}
				for (int i = 0; i < rLen; i++)
					bigInfo.fullBytes[pos + i] = data.get(offset + start + i);
				// The written length is the sum of the part lengths, for example 1400 + 1400 + 200
				// = 3000. It equals the real file size only when every earlier part was a full
				// 1400 bytes and arrived once.
				bigInfo.fullBytesLength += rLen;

				RuleManager ruleMgr = getRuleManager(oid.bridgeId);
				String fileName = _service.helper.getBasePath() + ruleMgr.getRuleFileName(false);

				if (bigInfo.support)
					Log.i("CtrlV2 Get. BridgeId=%d, BigFile(%d/%d), PartLen=%d+%d)", oid.bridgeId, index + 1, count, start, rLen);
				else
					Log.i("CtrlV2 Get. BridgeId=%d, Bytes=%d", oid.bridgeId, rLen);

				// The file is written only on the last part. It is deleted first because
				// RandomAccessFile in "rw" mode does not truncate, and a shorter new file would
				// otherwise keep the old file's tail.
				if (index == (count-1)) {
					try {
						File f = new File(fileName);
						if (f.exists())
							f.delete();

						RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
						raf.write(bigInfo.fullBytes, 0, bigInfo.fullBytesLength);
						raf.close();

						// The bytes are decoded as UTF-8 only for logging.
						String content = new String(bigInfo.fullBytes, 0, bigInfo.fullBytesLength, "UTF-8");
						Log.i("CtrlV2 Get Done. BridgeId=%d", oid.bridgeId);
						Log.i("\n" + content);

						// Rules are reloaded from the new file before listeners are told, so
						// listeners see the updated rules.
						ruleMgr.loadRules();

						_service.notifyControlRuleChanged(Gateway.this);
					} catch (Exception ex) {
						Log.e(ex);
					}
				}
				return "";
			}
		});

	public OID OID_GW_CTRL_SCENE              = OID.reg(this,       "OID_GW_CTRL_SCENE",                0x0557).setSessionId(SessionId.ToControlRuleDaemon).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			return "";
		}
	}).setGetProvider(DataProvider_Empty).setSetProvider(new DataProvider() {
		@Override
		public byte[] get(OID oid, String jsonStr) {
			return helper.str.toByteArray(jsonStr, 2);
		}
	});
	
	public OID OID_GW_EVENT_CONTROL_RULE_CHANGED = OID.reg(this, "OID_GW_EVENT_CONTROL_RULE_CHANGE",  0x0650).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			// A rule-change event triggers a fresh get of the V2 control-rule OID. Incoming rule
			// data is then rebuilt by that OID's get parser.
			OID_GW_CTRL_CONTROL_RULE_V2.get("", false);
			return "";
		}
	});

	public OID OID_GW_EVENT_SCENARIO_CHANGED     = OID.reg(this, "OID_GW_EVENT_SCENARIO_CHANGE",    0x0651).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			// Reuses the scenario OID's parser, so an event and a polled reply update the
			// service's scenario the same way.
			return OID_GW_CTRL_SCENARIO.parse(true, data, offset, len);
		}
	});
	
	public OID OID_GW_EVENT_ALARM = OID.reg(this, "OID_GW_EVENT_ALARM",               0x0652).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			// The rule ID is two bytes, high byte first, like the scenario ID.
			int ruleId = data.getInt(offset)*256 + data.getInt(offset + 1);

			RuleManager mgr = getRuleManager(oid.bridgeId);
			if (mgr != null) {
				for (ControlRule rule : mgr.getRules()) {
					if (rule.index == ruleId) {
						break;
					}
				}
			}


			return "Get Alarm, Rule Id=" + String.valueOf(ruleId);
		}
	});

	public OID OID_GW_TIMEZONE_CHANGED        = OID.reg(this,       "OID_GW_TIMEZONE_CHANGED",          0x0657).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			return _service.helper.bytes.toRealString(data, offset, len);
		}
	});

	public OID OID_GW_EVENT_SCENE_COMPLETED      = OID.reg(this, "OID_GW_EVENT_SCENE_COMPLETED",    0x0659).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			_service.notifySceneCompleted();
			return "";
		}
	});
	
	// Local Controller Rule
	public OID OID_GW_CTRL_SET_CONDITION      = OID.reg(this,       "OID_GW_CTRL_SET_CONDITION",        0x0701);
	
	// Cloud Event
	public OID OID_CLOUD_EVENT_NODE_ALIAS_CHANGED = OID.reg(this,   "OID_CLOUD_EVENT_NODE_ALIAS_CHANGED",  0x0F01).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			// The payload is an 8-byte MAC followed by a UTF-8 alias of len-8 bytes. A len below 8
			// makes the array size negative and throws NegativeArraySizeException.
			String nodeMAC = _service.helper.bytes.toString(data, offset + 0, 8);
			
			byte[] buf = new byte[len - 8];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = data.get(offset + 8 + i);
			}
			String nodeAlias = "";
			try {
				nodeAlias = new String(buf, "UTF-8");

				// The node is matched by exact MAC string, and only the first match is handled.
				// Settings are saved and listeners notified only when the raw alias really
				// differs.
				for (Node node : _service.getNodeCollection()) {
					if (node.getMac().compareTo(nodeMAC) == 0) {
						if (node.getRawAlias().compareTo(nodeAlias) != 0) {
							Log.i("Node[%s] alias change to %s", nodeMAC, nodeAlias);
							node.setAlias(nodeAlias);
							node.saveSettings();
							_service.notifyNodeStatusChanged(node);
						}
						break;
					}
				}

			} catch (UnsupportedEncodingException e) {
				Log.e(getName(), e.toString());
			}
			return "Node Alias Changed. [" + nodeMAC + "] " + nodeAlias;
		}
	});
	
	public OID OID_CLOUD_EVENT_GATEWAY_LOST = OID.reg(this, "OID_CLOUD_EVENT_GATEWAY_LOST", 0x0F02).setGetParser(new DataParser() {
		@Override
		public String parse(OID oid, CircularBuffer data, int offset, int len) {
			// The bridge ID is the first payload byte. The service drops that bridge, which
			// reaches removeBridgeItem below for its rule manager.
			byte bridge = data.get(offset);
			Log.e(getName(), "OID_CLOUD_EVENT_GATEWAY_LOST, BridgeId=" + bridge);
			
			_service.removeBridgeItem(bridge);
			return null;
		}
	});
	
	/**
	 * sendCommand returns one shared instance per gateway, so a later call overwrites the fields a
	 * caller is still reading.
	 */
	public class SendResult {
		public boolean isSuccessful;
		public String retStr;
		public SendResult set(boolean isSuccessful, String retStr) {
			this.isSuccessful = isSuccessful;
			this.retStr = retStr;
			return this;
		}
		
		public SendResult() {}
		public SendResult(boolean isSuccessful, String retStr) {
			this.set(isSuccessful, retStr);
		}
	}

	/**
	 * Handles the TCP stream and builds outgoing frames in genCommand. The two MQTT parsers are
	 * chosen by topic in the listener.
	 */
	private IParser _jnParser;
	private IParser _mqttJnParser;
	private IParser _mqttHaParser;

	private CoreService _service;

	private IConnector _connector;

	private IConnector.IConnectorListener _connectorListener;

	private EHomeReceiver _receiver;
	private EHomeSender _sender;

	private GatewayState _status;

	/**
	 * A 10-second watchdog armed on each socket connect. stopAuthCommandCheck, which disconnect
	 * calls first, cancels it.
	 */
	private Handler _authCheckHandler;
	private HandlerThread _authCheckThread;

	/**
	 * Ranges from 0 to 3. Reaching 3 means give up: disconnect stops reconnecting, and
	 * addRetryCount stops the gateway.
	 */
	private int _retryCount = 0;
	private boolean _isCloud;
	private String _ip;
	/**
	 * Filled only in MQTT mode. sendCommand maps an OID owner's haGatewayMac to the type and MAC
	 * that build the publish topic.
	 */
	private CtrlableInfo[] _ctrlableGatewayList;
	private boolean _authChecked = false;
	private boolean _authOK = false;
	private boolean _authFailed = false;
	private String _name;

	private boolean _isClosed; //retry count > max 或是 login fail 或 user disable

	/**
	 * Guards replacement and closing of _connector between connect and disconnect.
	 */
	private Object _connectLock = new Object();
	
	public Gateway(boolean reserved, CoreService service, boolean isCloud, String ip, String mac) {
		super(service, null, mac);

		_connectorListener = new IConnector.IConnectorListener() {

			@Override
			public void onSocketConnect(InputStream in, OutputStream out, Socket socket) {
				Log.i("onSocketConnect");

				// Sender and receiver threads wrap the socket streams. The gateway is marked
				// connected before any auth.
				_sender = new EHomeSender(Gateway.this, out);
				_receiver = new EHomeReceiver(Gateway.this, in);
				_receiver.start();
				_sender.start();

				_isConnected = true;

				try {
					Gateway.this._authCheckThread = new HandlerThread("AuthChkThread");
					Gateway.this._authCheckThread.start();
					Gateway.this._authCheckHandler = new android.os.Handler(_authCheckThread.getLooper());
					// If nothing cancels this within 10 s, the gateway disconnects with reconnect
					// requested, which counts toward the retry logic.
					Gateway.this._authCheckHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							disconnect("No Auth Command. Stop and retry", true);
						}
					}, 10 * 1000);
				} catch (Exception e) {
					Log.e(e);
				}
			}

			@Override
			public void onInOutTypeConnect() {
				Log.i("onInOutTypeConnect");
				// An MQTT connection has no separate auth step, so auth is treated as passed at
				// once. That resets the retry count and moves the status to AuthSuccess.
				boolean authSuccess = true;

				Gateway.this._isConnected = true;

				Gateway.this.setAuthStatus(authSuccess);
			}

			@Override
			public void onInOutTypeReceiveMsg(String topic, byte[] payload, int len) {
				// The second topic segment chooses the parser, and "common" goes to both MQTT
				// parsers. A topic with no "/" has no seg[1] and throws.
				String[] seg = topic.split("/");
				if (seg[1].compareToIgnoreCase("zb") == 0) {
					Gateway.this._mqttHaParser.parse(topic, payload, len);
				} else if (seg[1].compareToIgnoreCase("jn") == 0) {
					Gateway.this._mqttJnParser.parse(topic, payload, len);
				} else if (seg[1].compareToIgnoreCase("common") == 0) {
					Gateway.this._mqttHaParser.parse(topic, payload, len);
					Gateway.this._mqttJnParser.parse(topic, payload, len);
				}
			}

		};

		_service = service;
		_gateway = this;
		
		// The name becomes the log tag: a cloud gateway uses its IP with dots turned into
		// underscores, and a local one uses its MAC without colons, so "AA:BB" becomes "GW_AABB".
		if (isCloud)
			_name = "Cloud_" + ip.replace(".", "_");
		else
			_name = "GW_" + mac.replace(":", "");
		super.Log = new StkLog(_name);
		this._jnParser = new JenNetParser(this);
		this._mqttJnParser = new MqttJnParser(this);
		this._mqttHaParser = new MqttHaParser(this);
		
		this._isCloud = isCloud;
		this._ip = ip;
		this._retryCount = 0;
		this._authOK = false;
		this._isClosed = false;
		this._status = GatewayState.Disconnect;
		this._authCheckHandler = null;
		this._authCheckThread = null;
		
		// In TCP mode the constructor ends here, leaving _ctrlableGatewayList null. Only the MQTT
		// branch of sendCommand reads it.
		if (Define.MQTT == false)
			return;
		
		if (service == null)
			return;
		
	    String[] ctrlMacList = service.getCtrlableGateway();
		
		// A local gateway controls only itself, and only if the service lists its colon-free MAC,
		// compared without regard to case. A cloud gateway gets one entry per listed MAC.
		if (isCloud == false) {
			mac = mac.replace(":", "");
			boolean found = false;
			for (String ctrlMac : ctrlMacList) {
				if (ctrlMac.compareToIgnoreCase(mac) == 0) {
					found = true;
					this._ctrlableGatewayList = new CtrlableInfo[] {
						new CtrlableInfo("", mac)
					};
				
					break;
				}
			}
			
			if (found == false) {
				Log.e("ERROR!! Should not enter HERE!!!");
				this._ctrlableGatewayList = new CtrlableInfo[0];
			}
		} else {
			this._ctrlableGatewayList = new CtrlableInfo[ctrlMacList.length];
			for (int i = 0; i < ctrlMacList.length; i++) {
				this._ctrlableGatewayList[i] = new CtrlableInfo("", ctrlMacList[i]);
			}
		}
	}

	/**
	 * Holds one RuleManager per bridge ID. Every access synchronizes on the list itself, and
	 * destroyInstance sets it to null.
	 */
	private ArrayList<RuleManager> _ruleMgrList = new ArrayList<>();
	
	/**
	 * A linear search by bridge ID that returns null when the bridge has no entry yet.
	 */
	public BigFileInfo getBigFileInfo(int bridgeId) {
		for (BigFileInfo b : _BigFileInfoList) {
			if (b.bridgeId == bridgeId) {
				return b;
			}
		}
		return null;
	}
	
	/**
	 * Get-or-create, so a bridge never gets two entries.
	 */
	private BigFileInfo addBigFileInfo(int bridgeId) {
		BigFileInfo b = getBigFileInfo(bridgeId);
		if (b != null)
			return b;

		b = new BigFileInfo();
		b.bridgeId = bridgeId;
		_BigFileInfoList.add(b);
		return b;
	}

	@Override
	public void destroyInstance() {
		Log.i("destroyInstance");
		disconnect("Destroy", false);

		this._jnParser = null;
		this._mqttJnParser = null;
		this._mqttHaParser = null;
		_name = null;
		_connector = null;
		
		_receiver = null;
		_sender = null;
		
		_waitReplyLocker = null;
		_waitReplyOid = null;
		
		_waitSendReplyLocker = null;
		_waitSendReplyOid = null;
		
		if (this._sendResultMap != null) {
			this._sendResultMap.clear();
			this._sendResultMap = null;
		}
		
		this._sendResult = null;
		try {
			// RuleManager
			if (_ruleMgrList != null) {
				synchronized (_ruleMgrList) {
					for (RuleManager mgr : _ruleMgrList)
						mgr.onDestroy();

					_ruleMgrList.clear();
				}
				_ruleMgrList = null;
			}
		} catch (Exception ex) {}
	}

	@Override
	public Node createInstance(Gateway gateway, String macOrIp) {
		Log.e("Gateway can't create new instance");
		return null;
	}

	@Override
	public void setConnected(boolean isConn) {
		if (isConn)
			connect();
		else
			disconnect("setConnected", false);
	}

	public void stop(String reason) {
		disconnect(reason, false);
		destroy();
	}

	@Override
	public boolean isAlarm() {
		// The gateway is in alarm when any node attached to it reports an alarm.
		for (Node n : _service.getNodeCollection()) {
			if (n.getGateway() != this)
				continue;

			if (n.isAlarm())
				return true;
		}
		return false;
	}

	public void connect() {
		Log.i("Connect, IP: " + _ip);
		// Under the lock, the old connector is closed before the new one is created, so at most
		// one connector runs at a time. The connector type follows Define.MQTT.
		synchronized (_connectLock) {
			if (_connector != null) {
				_connector.close("Gateway connect");
				_connector = null;
			}
			setStatus(GatewayState.Connecting);
			
			if (Define.MQTT)
				this._connector = new MqttConnecter(this, _connectorListener);
			else
				this._connector = new TcpConnecter(this, _connectorListener);
			
			this._connector.start(250, this._ip);
		}
	}

	/**
	 * Callbacks are removed before the looper thread quits, so the pending 10-second disconnect
	 * cannot run afterwards.
	 */
	public synchronized void stopAuthCommandCheck() {
		if (this._authCheckHandler != null) {
			this._authCheckHandler.removeCallbacksAndMessages(null);
			this._authCheckHandler = null;
		}

		if (this._authCheckThread != null) {
			this._authCheckThread.quit();
			this._authCheckThread = null;
		}
	}

	public void disconnect(String reason, boolean isReconnect) {
		Log.i("Do Disconnect, reason[%s], IP:%s, reconnect=%s", reason, _ip, String.valueOf(isReconnect));

		stopAuthCommandCheck();

		// When already disconnected, only a leftover connector is closed. Retry and status
		// handling are skipped.
		if (_status == GatewayState.Disconnect) {
			Log.w("Already disconnect, ignore this action.");

			synchronized (_connectLock) {
				if (_connector != null) {
					_connector.close("Gateway disconnect");
					_connector = null;
				}
			}
			return;
		}
		_isClosed = !isReconnect;
		_authOK = false;
		// Both the third retry and a plain disconnect end in the Disconnect status and cancel any
		// reconnect. An ordinary reconnect keeps the current status until connect sets Connecting.
		if (_retryCount >= 3 || isReconnect == false) {
			Log.e("IP: " + _ip + " Max Retry or No Reconnect, close this connection and send notify");
			setStatus(GatewayState.Disconnect);
			
			_isClosed = true;
			isReconnect = false;
		}
		
		// Both worker threads are stopped before the connector closes, and each stopThread call
		// waits for its thread, as the log lines show.
		if (_receiver != null) {
			Log.i("Waiting Recv Thread Stop ...");
			_receiver.stopThread();
			Log.i("Recv Thread Stop");
			_receiver = null;
		}
		
		if (_sender != null) {
			Log.i("Waiting Send Thread Stop ...");
			_sender.stopThread();
			Log.i("Send Thread Stop");
			_sender = null;
		}
		
		synchronized (_connectLock) {
			if (_connector != null) {
				_connector.close("Gateway disconnect");
				_connector = null;
			}
		}
		
		// Clears both awaited-OID slots, so a pending sendCommand wait reads no result and returns
		// a failed result.
		_waitReplyOid = null;
		_waitSendReplyOid = null;

		_isConnected = false;

		try {
			for (Node nde : _service.getNodeCollection()) {
				if (nde.getGateway() != this)
					continue;

				// Every child node of this gateway is marked disconnected except those whose raw
				// product ID is SPEC_PID_BASE.
				if (nde.getRawProductId() != SPEC_PID_BASE)
					nde.setConnected(false);
			}
		} catch(Exception ex) {
			Log.e(ex);
		}

		if (isReconnect) {
			try {
				// nextInt(3) gives 0..2, so the delay is 1 to 3 seconds. It sleeps on the calling
				// thread before connect() runs.
				int sec = new Random().nextInt(3) + 1;
				Log.i("Do Reconnect, when detect disconnect, delay: %d sec(s)", sec);
				Thread.sleep(sec * 1000);
			}
			catch (InterruptedException e) {

			} catch (Exception e) {
				Log.e(e);
			}

			connect();
		}
	}

	@Override
	public String getName() {
		return _name;
	}
	
	public CoreService getService() {
		return this._service;
	}
	
	/**
	 * Creates a RuleManager for a bridge the first time it is seen. Repeated calls for the same
	 * bridge add nothing.
	 */
	public void checkRuleManagerList(int bridgeId) {
		synchronized (_ruleMgrList) {
			boolean found = false;
			for (RuleManager mgr : _ruleMgrList) {
				if (mgr.getBridgeId() != bridgeId)
					continue;

				found = true;
				break;
			}

			if (!found)
				_ruleMgrList.add(new RuleManager(this, bridgeId));
		}
	}
	
	/**
	 * Returns the live list. Callers that iterate it must synchronize on it, as the methods here
	 * do.
	 */
	public ArrayList<RuleManager> getRuleManagerList() {
		return _ruleMgrList;
	}
	
	public RuleManager getRuleManager(int bridgeId) {
		synchronized (_ruleMgrList) {
			for (RuleManager mgr : _ruleMgrList) {
				if (mgr.getBridgeId() == bridgeId)
					return mgr;
			}
		}
		// For an absent bridge, this returns a new RuleManager built with bridge ID 99999 that is
		// never added to the list.
		return new RuleManager(this, 99999);
	}
	
	public boolean isCloud() {
		return this._isCloud;
	}

	public boolean isClosed() {
		return this._isClosed;
	}
	
	/**
	 * Each failure adds one. A recorded auth failure jumps straight to 3. Reaching 3 logs the
	 * ports tried, all of them for a cloud gateway and the first for a local one, and stops the
	 * gateway.
	 */
	public void addRetryCount(String from) {
		if (_retryCount >= 3) {
			Log.w("addRetryCount, but already MAX");
			return;
		}

		Log.d("Add Retry Count from [%s]", from);
		this._retryCount++;
		
		if (isAuthFailed())
			this._retryCount = 3;

		if (this._retryCount >= 3) {
			if (this._isCloud)
				Log.e("Max Retry, can't connect to %s:[%s]", 
						this._ip, Arrays.toString(TcpConnecter.PORTS));
			else
				Log.e("Max Retry, can't connect to %s:%d", 
						this._ip, TcpConnecter.PORTS[0]);

			this.stop("MAX Retry, stop reconnect");
		}
	}

	@Override
	public int getProductId() {
		return 202;
	}
	
	@Override
	public int getRawProductId() {
		return 202;
	}
	
	public boolean isMaxRetry() {
		return this._retryCount >= 3;
	}

	/**
	 * Listeners are notified on every call, even when the state does not change.
	 */
	private void setStatus(GatewayState state) {
		Log.i(("setStatus: " + _status + " -> " + state));
		this._status = state;
		_service.onGatewayStatusChanged(this);
	}

	public GatewayState getStatus() {
		return this._status;
	}

	public boolean isAuthPass() {
		// The non-short-circuit & gives the same result as && here, since both operands are plain
		// fields.
		return (this._authChecked & this._authOK);
	}

	public boolean isAuthFailed() {
		return this._authFailed;
	}

	public void setAuthStatus(final boolean ret) {
		// Repeating the same result after the first check is ignored. The very first call always
		// goes through, because _authChecked starts false.
		if (this._authChecked && this._authOK == ret)
			return;

		Log.i("setAuthStatus - IP: " + _ip + ", setAuthStatus - Auth: " + ret);
		
		_retryCount = 0;
		_authChecked = true;
		_authOK = ret;
		_authFailed = !ret;
		// On success, all rule managers are destroyed and cleared, so later checkRuleManagerList
		// calls build fresh ones for the authenticated session.
		if (ret) {
			synchronized (_ruleMgrList) {
				for (RuleManager mgr : _ruleMgrList)
					mgr.onDestroy();
				
				_ruleMgrList.clear();
			}
			
			initWhenAuthPass();
			setStatus(GatewayState.AuthSuccess);
		} else {
			setStatus(GatewayState.AuthFailed);
		}
	}

	public String getIp() {
		return _ip;
	}

	public CtrlableInfo[] getCtrlableGatewayList() {
		return _ctrlableGatewayList;
	}

	private void initWhenAuthPass() {

	}

	/**
	 * These fields track how many probe requests have been sent without a reset, and when the last
	 * one was sent.
	 */
	private int _checkConnectionCount = 0;
	private long _checkConnectionTick = System.currentTimeMillis();

	public void resetCheckConnectionVar(long tick) {
		Log.v("Reset Check ConnectionVar");
		this._checkConnectionTick = tick;
		this._checkConnectionCount = 0;
	}

	/**
	 * Probes only after JenNet auth succeeds. With no reset, the first probe waits 10 min (600000
	 * ms), the second 5 min after it, and the next ones 200 s apart. Once five probes have been
	 * sent, the next call reconnects without waiting. For example, with a count of 1 and 250000 ms
	 * elapsed, the call returns at the 300000 check.
	 */
	public void checkConnection() {
		if (_jnParser == null)
			return;
		
		if (!_jnParser.isAuthSuccessful())
			return;

		long tick = System.currentTimeMillis();
		long diff = tick - this._checkConnectionTick;
		int cnt = this._checkConnectionCount;

		if (cnt == 0 && diff < 600000)
			return;

		if (cnt == 1 && diff < 300000)
			return;

		if (cnt < 5 && diff < 200000)
			return;

		if (cnt >= 5) {
			Log.e("No response from Gateway/Gatway, re-connect");
			resetCheckConnectionVar(tick);
			setConnected(true);

			return;
		}

		String strLog = "Get All node list";
		Log.i("Post " + strLog + " to check connection [Count:%d,Tick:%d]", cnt, diff);
		this._checkConnectionTick = tick;
		this._checkConnectionCount++;

		// The probe is a scenario get. Calling resetCheckConnectionVar restarts the schedule.
		OID_GW_CTRL_SCENARIO.get("", false);
		
		return;
	}


	@Override
	public String onBasicEventTrigger(int eventId, int controllerId) {
		return "";
	}

	/**
	 * A single slot holds the one OID whose reply is awaited. The set path records the OID and
	 * drops any stale result for it. The clear path ignores replies from a different owner, or
	 * with a different ID unless the OID is OID_UI_CTRL_CLEAR_WAITFLAG. When the slot is already
	 * empty, the clear goes ahead anyway.
	 */
	private OID _waitReplyOid;
	private Object _waitReplyLocker = new Object();
	private void setWaitReplyFlag(OID oid, boolean set, String sendResultStr) {
		if (oid == null)
			return;

		if (_waitReplyLocker == null)
			return;

		synchronized(_waitReplyLocker) {
			if (set) {
				Log.d(">>>> Waiting reply, oid[%s's %s]", oid.getOwner().getName(), oid.toString());
				_waitReplyOid = oid;
				
				_sendResultMap.remove(oid);
			}
			else {
				if (_waitReplyOid != null) {

					if (_waitReplyOid.getOwner() != oid.getOwner())
						return;

					if (_waitReplyOid.getID() != oid.getID()) {
						if (oid != OID_UI_CTRL_CLEAR_WAITFLAG)
							return;
					}
				}

				Log.d(">>>> Wait reply completed, oid[%s's %s]", oid.getOwner().getName(), oid.toString());
				_waitReplyOid = null;
				
				// Locks are taken in the order wait-reply, then wait-send-reply. sendCommand takes
				// only the inner lock, so the order never inverts. The result is stored only when
				// sendCommand is waiting on this same OID, and clearing its slot is what ends
				// sendCommand's second polling loop.
				synchronized (_waitSendReplyLocker) {
					if (_waitSendReplyOid == oid) {
						Log.d("<<<< Wait SEND reply completed, oid[%s's %s]", oid.getOwner().getName(), oid.toString());
						_sendResultMap.put(oid, sendResultStr);
						_waitSendReplyOid = null;
					}
				}
			}
		}
	}

	public void setWaitReplyFlag(OID oid) {
		setWaitReplyFlag(oid, true, null);
	}

	public void clearWaitReplyFlag(OID oid, String retVal) {
		setWaitReplyFlag(oid, false, retVal);
	}

	/**
	 * A forced clear does not release a waiting sendCommand, which then times out after 10 s.
	 */
	public void clearWaitReplyFlag() {
		synchronized(_waitReplyLocker) {
			if (_waitReplyOid == null)
				return;

			Log.d("!!!! Force clear wait reply flag, oid[%s's %s]", _waitReplyOid.getOwner().getName(), _waitReplyOid.toString());
			_waitReplyOid = null;
		}
	}

	public boolean isWaitingReply() {
		return _waitReplyOid != null;
	}

	public void parse(String topic, byte[] data, int offset) {
		if (this._jnParser == null)
			return;

		this._jnParser.parse(topic, data, offset);
	}
	
	private OID _waitSendReplyOid;
	private Object _waitSendReplyLocker = new Object();
	private HashMap<OID, String> _sendResultMap = new HashMap<>();
	private SendResult _sendResult = new SendResult();
	/**
	 * In MQTT mode, the command is published to a topic built from the matching controllable
	 * gateway and the service GUID. The call then returns isSuccessful false with empty text, with
	 * no wait. In TCP mode, the command is framed by the JenNet parser and queued on the sender.
	 * With isWait, the call first claims the single send-wait slot and then polls every 10 ms
	 * until a reply fills the result map, with a 10 s limit on each phase.
	 */
	public SendResult sendCommand(OID oid, boolean isWait, boolean hasRecvCallback, boolean hasReplyCommand, byte[] cmdBuf) {
		if (Define.MQTT) {
			String gwMac = oid.getOwner().haGatewayMac;

			CtrlableInfo ctrlable = null;
			for (int i = 0; i < this._ctrlableGatewayList.length; i++) {
				if (this._ctrlableGatewayList[i].mac.compareTo(gwMac) == 0) {
					ctrlable = this._ctrlableGatewayList[i];
					break;
				}
			}

			if (ctrlable == null) {
				Log.w("Can't found ctrlable gateway");
				return _sendResult.set(false, "Can't found ctrlable gateway");
			}
			
			String pubTopic = String.format("stk/%s/%s/req/stk/%s/%s", ctrlable.type, ctrlable.mac, ctrlable.type, _service.getGuid());
			_connector.sendToInOutType(pubTopic, cmdBuf);
			
			return _sendResult.set(false, "");
		}
		
		if (_sender == null)
			return _sendResult.set(false, "");
		

		// Control bits: 0x01 when a receive callback is expected and 0x80 when the command is a
		// reply, so both together give 0x81.
		int control = 0x00;
		if (hasRecvCallback)
			control = control +  0x01;

		if (hasReplyCommand)
			control = control + 0x80;

		String nodeMac = oid.getOwner().getMac();

		// Commands addressed to the gateway itself use an all-zero 8-byte MAC instead of its own
		// MAC.
		if (oid.getOwner() == oid.getOwner().getGateway()) {
			nodeMac = "00:00:00:00:00:00:00:00";
		}

		byte[] buf =this._jnParser.genCommand(oid.getSessionId(), (byte)control, nodeMac, oid.getOwner().getProductId(), oid.getID(), cmdBuf);
		// The target bridge ID is written into byte 6 of the generated frame.
		buf[6] = (byte) oid.bridgeId;
		
		String pmt = (hasRecvCallback?"Get ":"Set ") + (hasReplyCommand? "Reply - " : "- ") + oid.toString()
			+ String.format("[%d]", oid.bridgeId);
		
		// Only one waited command may be outstanding. Others spin here until the slot frees, or
		// fail with "Timeout" after 10 s without sending.
		if (isWait) {
			long startTick = System.currentTimeMillis();
			while (true) {
				_service.helper.sleep(10);
				
				synchronized (_waitSendReplyLocker) {
					if (_waitSendReplyOid == null) {
						Log.d(">>!!>> Waiting SEND reply, oid[%s's %s]", oid.getOwner().getName(), oid.toString());
						_waitSendReplyOid = oid;
						break;
					}
				}
				
				long diff = System.currentTimeMillis() - startTick;
				if (diff >= 10000) {
					Log.w("Wait Previoius SendCommand Respone timeout, drop");
					return _sendResult.set(false, "Timeout");
				}
			}
		}
		
		_sender.addCommand(isWait == false, buf, pmt, 
				hasReplyCommand==false && oid != OID_GW_CTRL_SCENE ? oid : null);
		
		if (isWait) {
			long startTick = System.currentTimeMillis();
			while (true) {
				_service.helper.sleep(10);
				
				synchronized (_waitSendReplyLocker) {
					// A cleared slot with no stored string means the wait ended without a reply
					// value, for example after disconnect, and the result is a failure with empty
					// text.
					if (_waitSendReplyOid == null) {
						String retVal = _sendResultMap.get(oid);
						if (retVal == null)
							_sendResult.set(false, "");
						else
							_sendResult.set(true, retVal);
						break;
					}
				}
				
				long diff = System.currentTimeMillis() - startTick;
				if (diff >= 10000) {
					Log.w("Wait SendCommand Respone timeout");
					// On timeout the slot is freed, so the next waited command is not blocked.
					this._waitSendReplyOid = null;
					_sendResult.set(false, "Timeout");
					break;
				}
			}
		} else {
			_sendResult.set(true, "");
		}
		return _sendResult;
	}
	
	public void removeBridgeItem(byte bridge) {
		synchronized (_ruleMgrList) {
			for (RuleManager mgr : _ruleMgrList) {
				// The loop breaks right after removing the matching manager, which avoids a
				// ConcurrentModificationException from the for-each iterator. Only the first match
				// is removed.
				if (mgr.getBridgeId() == bridge) {
					this._ruleMgrList.remove(mgr);
					_service.notifyControlRuleChanged(Gateway.this);
					break;
				}
			}
		}
	}

	@Override
	public int getIconResId() {
		return -1;
	}
}
