/*
 * Base class for devices reached through a gateway. Each instance registers OIDs whose parsers
 * decode payloads from a CircularBuffer. The group OID passes its payload to parseAutoSend, which
 * slices it across the sensor-data OIDs that subclasses add with addSensorDataOID, in the order
 * they were added, unless the ignore counter or deadline suppresses it. setConnected resets the
 * low-battery and sensing-failed flags on every change of state. Properties are saved under
 * "NodeCollection", keyed by product id and MAC, and the alias is also kept in preferences under
 * MAC + "_alias".
 */
package com.tortenex.service.node;

import android.text.TextUtils;

import com.tortenex.common.CircularBuffer;
import com.tortenex.common.Define;
import com.tortenex.common.Helper;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeV2.PreferencesWrap;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CoreService;
import com.tortenex.service.Scenario;
import com.tortenex.service.node.property.OID;
import com.tortenex.service.node.property.Property;

import java.util.ArrayList;
import java.util.List;

public abstract class Node {

    /**
     * Bit flags carried inside a product id; isBatteryNode tests PID_FLAG_BATTERY.
     */
    static public final int PID_FLAG_WIFI = 0x100;
    static public final int PID_FLAG_BESTOM = 0x200;
    static public final int PID_FLAG_BATTERY = 0x400;
    static public final int PID_FLAG_SPEC = 0x800;

    public static final int SPEC_PID_BASE = 0x800;
    public static final int SPEC_PID_VSTARCAMERA = 0x8f1;
    public static final int SPEC_PID_BROADLINK_IR = 0x8f2;

    /**
     * Bounds that getLQIPercent uses to map the uplink link quality onto 0..1.
     */
    public static final int LQI_LOW = 0x40;
    public static final int LQI_HIGH = 0xB4;

    //basic oid definition.
    public OID OID_BASIC_INFO_APP_ID = OID.reg(this, "OID_BASIC_INFO_APP_ID", 0x0403, 1)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    // Reads four bytes at offset as one integer.
                    int appId = (int) _service.helper.bytes.toInt(buffer, offset, 4);
                    return sender.setValue(appId);
                }
            })
            .setGetProvider(OID.DataProvider_Empty);
    public OID OID_BASIC_INFO_TIME_INTERVAL = OID.reg(this, "OID_BASIC_INFO_TIME_INTERVAL", 0x0007)
            .setGetProvider(OID.DataProvider_Empty)
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID sender, String value) {
                    // Example: "300" gives bytes 0x01, 0x2C; non-numeric text makes parseInt
                    // throw.
                    int seconds = Integer.parseInt(value);
                    byte[] data = new byte[2];
                    data[0] = (byte) (seconds / 256);
                    data[1] = (byte) (seconds % 256);
                    return data;
                }
            })
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    int high = buffer.getInt(offset);
                    int low = buffer.getInt(offset + 1);
                    // Inverse of the set provider above: 0x01, 0x2C gives 300.
                    int second = high * 256 + low;
                    return sender.setValue(second);
                }
            });
    public OID OID_BASIC_INFO_TIMESTAMP = OID.reg(this, "OID_BASIC_INFO_TIMESTAMP", -1, 0x8003)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    // The payload holds two 8-byte values, GMT then local, kept for getTimeStamp.
                    // The parser returns a readable string instead of storing a value through
                    // sender.
                    tsGMT = _service.helper.bytes.toInt(buffer, offset, 8);
                    tsLocal = _service.helper.bytes.toInt(buffer, offset + 8, 8);
                    return String.format("GMT=%s, Local=%s", helper.str.parseTimestamp(tsGMT, false), helper.str.parseTimestamp(tsLocal, false));
                }
            })
            .setGetProvider(OID.DataProvider_Empty);
    public OID OID_DEV_INFO_GROUP = OID.reg(this, "OID_DEV_INFO_GROUP", 0x200)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    return parseAutoSend(sender, buffer, offset, length);
                }
            });
    public OID OID_BASIC_EVENT_NODE_JOIN = OID.reg(this, "OID_BASIC_EVENT_NODE_JOIN", 0xFF01)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    // A join for a known MAC reconnects that node and returns its MAC. Otherwise
                    // the else branch repeats the lookup and returns the MAC read from the
                    // payload.
                    Node node = searchExistedNode(buffer, offset);
                    if (node != null) {
                        node.setConnected(true);
                        return node.getMac();
                    }else{
                        return foundNodeAndSetConnect(buffer, offset, true);
                    }
                }
            });
    public OID OID_BASIC_EVENT_NODE_LEAVE = OID.reg(this, "OID_BASIC_EVENT_NODE_LEAVE", 0xFF02)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    return foundNodeAndSetConnect(buffer, offset, false);
                }
            });
    public OID OID_BASIC_EVENT_LOW_BATTERY = OID.reg(this, "OID_BASIC_EVENT_LOW_BATTERY", 0xFF08)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    // Stores the flag first so that listeners notified next see it set.
                    String pvl = sender.setValue(true);
                    _service.notifyNodeStatusChanged(Node.this);
                    return pvl;
                }
            });
    public OID OID_BASIC_EVENT_SENSING_FAILED = OID.reg(this, "OID_BASIC_EVENT_SENSING_FAILED", 0xFF09)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    return sender.setValue(true);
                }
            });
    public OID OID_BASIC_EVENT_TRIGGER = OID.reg(this, "OID_BASIC_EVENT_TRIGGER", 0xFF0B)
            .setGetParser(new OID.DataParser() {
                @Override
                public String parse(OID sender, CircularBuffer buffer, int offset, int length) {
                    // With more than one byte, the first byte is the event index and the second
                    // its data. A single byte is treated as data for index 0.
                    if (length > 1){
                        int index = buffer.getInt(offset);
                        int data = buffer.getInt(offset + 1);
                        return onBasicEventTrigger(index, data);
                    }
                    int data = buffer.getInt(offset);
                    return onBasicEventTrigger(0, data);
                }
            });
    /**
     * Indexed by Scenario.id, so only ids 0 to 3 fit.
     */
    private boolean[] isPairedArray = new boolean[4];

    public Gateway _gateway;
    public StkLog Log;
    public CoreService _service;
    public Helper helper;
    protected String _mac;
    protected boolean _isConnected;
    private Property PARAM_ALIAS;
    private List<OID> sensorDataOidList;
    /**
     * Number of upcoming auto-send payloads to drop; changed under the instance lock.
     */
    private int ignoreSensorDataCount;
    /**
     * Wall-clock deadline in milliseconds until which payloads are dropped; -1 means no deadline.
     */
    private long ignoreSensorDataTick = -1;

    /**
     * Chosen once from Define.MQTT; getBatteryPercent switches on it.
     */
    public final String parseType = Define.MQTT ?  "zb" : "jn";

    public String haGatewayMac = "";

    private long tsGMT;
    private long tsLocal;

    protected boolean _isNeedRefreshUi = false;

    public int _uplinkLQI;
    public int _downlinkLQI;

    public byte bridgeId;
    private int branchId;

    public Node(CoreService service, Gateway parent, String mac) {
        if (this == _gateway)
            this._gateway = (Gateway) this;
        else
            this._gateway = parent;
        // Object's toString is used here because this class's toString reads PARAM_ALIAS, which is
        // not built yet.
        this.Log = new StkLog(super.toString());
        // A null service falls back to the CoreService singleton, which helper and preferences
        // then rely on.
        this._service = (service == null) ? CoreService.getInstance() : service;
        this._mac = mac;
        this._isConnected = false;
        this.helper = _service.helper;
        sensorDataOidList = new ArrayList<OID>();
        // getName is called here before any subclass constructor body runs, so it must not depend
        // on subclass fields.
        PARAM_ALIAS = new Property(this, "Alias", this.getName());
        //get exist alias
        PreferencesWrap preferencesWrap = new PreferencesWrap(_service);
        // A non-empty stored alias replaces the default name.
        String alias = preferencesWrap.getString(_mac + "_alias", "");
        if(!TextUtils.isEmpty(alias)){
            PARAM_ALIAS.setValue(alias);
        }
    }

    public void setIgnoreSensorDataTick(long ignoreSensorDataTick){

    }

    public void destroy() {
        // Subclass cleanup runs first, while helper, gateway and the lists are still set.
        destroyInstance();
        Property.clear(this);
        this.helper = null;
        this._gateway = null;
        this.isPairedArray = null;
        if (sensorDataOidList != null)
            sensorDataOidList.clear();
        this.sensorDataOidList = null;
    }

    public abstract Node createInstance(Gateway parent, String mac);

    public abstract void destroyInstance();

    public abstract int getProductId();

    public abstract int getRawProductId();

    public abstract int getIconResId();

    public String parseAutoSend(OID sender, CircularBuffer buffer, int offset, int length) {
        // An empty payload marks the node disconnected and is not parsed, except for product id
        // 0x101.
        if (length <= 0 && getProductId() != 0x101) {
            setConnected(false);
            return "";
        }

        boolean isNeedIgnoreSensorData = false;

        // Each payload uses up one pending ignore. The decrement is locked to match
        // addIgnoreSensorDataCount.
        if (ignoreSensorDataCount > 0) {
            synchronized (this) {
                ignoreSensorDataCount--;
                isNeedIgnoreSensorData = true;
            }
        }
        // The deadline is checked only when the counter did not already apply, and it is cleared
        // once it has passed.
        if (!isNeedIgnoreSensorData && ignoreSensorDataTick != -1){
            if (System.currentTimeMillis() > ignoreSensorDataTick){
                ignoreSensorDataTick = -1;
            }else {
                isNeedIgnoreSensorData = true;
            }
        }

        int position = 0;
        // With no sensor OIDs registered, the payload is not parsed; gateways are exempt from the
        // error log.
        if (sensorDataOidList.size() == 0) {
            if (!(this instanceof Gateway)) {
                Log.e("DO YOU FORGOT TO ADD SENSOR DATA OID!!!");
            }
        }
        else if (!isNeedIgnoreSensorData) {
            // Each OID reads at offset + position. Example: lengths 2 then 1 on a 3-byte payload
            // read at offset and offset+2, ending at position 3, so no warning is logged.
            for (OID oid : sensorDataOidList) {
                // An OID with no fixed length is parsed but does not advance position.
                if (oid.getDataLength() == OID.IGNORE_DATA_LENGTH) {
                    oid.parse(true, buffer, offset + position, oid.getDataLength());
                    Log.e("Sensor Data OID need set request Data Length");
                    continue;
                }
                if (oid.getDataLength() == OID.DYNAMIC_DATA_LENGTH) {
                    // A dynamic OID takes the whole payload length, whatever its position.
                    oid.parse(true, buffer, offset + position, length);
                    position += length;
                    continue;
                }
                oid.parse(true, buffer, offset + position, oid.getDataLength());
                position += oid.getDataLength();
            }
            if (position != length)
                Log.w("Total sensor data oid request length != payload length");
        }
        // A gateway is not marked connected by its own auto-send.
        if (this._gateway != this)
            setConnected(true);
        // Listeners are notified even when the data was ignored.
        _service.notifyNodeStatusChanged(this);
        return "";
    }

    public abstract String onBasicEventTrigger(int index, int data);

    @Override
    public String toString() {
        return PARAM_ALIAS.getValue();
    }

    public abstract String getName();

    public String getMac() {
        return _mac;
    }

    public boolean getConnected() {
        return _isConnected;
    }

    public void setConnected(boolean isConnected) {
        // Returns early when the state does not change, so flags and log lines are only touched on
        // a real transition.
        if (_isConnected == isConnected) return;
        _isConnected = isConnected;
        // Stale alarm flags are cleared on both connect and disconnect.
        OID_BASIC_EVENT_LOW_BATTERY.setValue(false);
        OID_BASIC_EVENT_SENSING_FAILED.setValue(false);
        String connectMessage;
        // Without a gateway, the node cannot be labelled as gateway or node.
        if (_gateway == null) {
            connectMessage = String.format("Node %s %s",
                    getMac(),
                    (_isConnected) ? "Connected" : "Disconnected");
        } else {
            connectMessage = String.format("%s %s %s",
                    (_gateway.equals(this)) ? "Gateway" : "Node",
                    getMac(),
                    (_isConnected) ? "Connected" : "Disconnected");
        }
        if (!isConnected)
            Log.w(connectMessage);
        else
            Log.i(connectMessage);
    }

    public boolean isTrigger() {
        return OID.isTrigger(this);
    }

    public boolean isAlarm() {
        return OID.isAlarm(this);
    }

    public boolean isContinuePushMsgSupport() {
        return false;
    }

    public void setPair(Scenario current, boolean isPaired) {
        // The OR keeps a scenario paired once set, until clearPair; ids outside 0 to 3 throw.
        isPairedArray[current.id] |= isPaired;
    }

    public boolean isPaired(Scenario current) {
        return isPairedArray[current.id];
    }

    public void clearPair() {
        for (int i = 0; i < 4; i++)
            isPairedArray[i] = false;

    }

    public void remove() {
        _service.removeNode(this);
        // Uses the same key format as saveSettings. Example: product id 1025 and MAC "00AB" give
        // "1025,00AB".
        _service.getSettingsMgr().remove("NodeCollection", String.format("%d,%s", getProductId(), getMac()));
        _service.getSettingsMgr().save();
    }

    public Gateway getGateway() {
        return _gateway;
    }

    public boolean isBatteryNode() {
        return Tools.chkFlag(getProductId(), PID_FLAG_BATTERY);
    }

    public boolean isInput() {
        return (getAllInputOID().size() > 0);
    }

    public boolean isOutput() {
        return (getAllOutputOID().size() > 0);
    }

    private String foundNodeAndSetConnect(CircularBuffer buffer, int offset, boolean isConnected){
        // The MAC is read from eight bytes at offset.
        String mac = _service.helper.bytes.toString(buffer, offset, 8);
        Log.i("foundNodeAndSetConnect!! %s, %s", mac, (isConnected ? "true" : "false"));
        List<Node> nodeList = _service.getNodeCollection();
        // Locks the shared collection while iterating. Only the first match is updated, and an
        // unknown MAC is still returned.
        synchronized (nodeList) {
            for (Node node : nodeList) {
                if (node.getMac().compareTo(mac) == 0) {
                    node.setConnected(isConnected);
                    break;
                }
            }
        }
        return mac;
    }

    private Node searchExistedNode(CircularBuffer buffer, int offset){
        String mac = _service.helper.bytes.toString(buffer, offset, 8);
        List<Node> nodeList = _service.getNodeCollection();
        synchronized (nodeList) {
            for (Node node : nodeList) {
                if (node.getMac().compareTo(mac) == 0) {
                    return node;
                }
            }
        }
        return null;
    }

    protected void addSensorDataOID(OID oid) {
        sensorDataOidList.add(oid);
    }

    public List<OID> getAllInputOID() {
        List<OID> oidList = new ArrayList<OID>();
        for (OID oid : OID.getOIDList(this)) {
            // Inputs are rule OIDs that are not commands; getAllOutputOID takes the rule OIDs that
            // are.
            if (oid.isCommand() || !oid.isRule()) continue;
            oidList.add(oid);
        }
        return oidList;
    }

    public List<OID> getAllOutputOID() {
        List<OID> oidList = new ArrayList<OID>();
        for (OID oid : OID.getOIDList(this)) {
            if (!oid.isCommand() || !oid.isRule()) continue;
            oidList.add(oid);
        }
        return oidList;
    }

    public void saveSettings() {
        // Joins, with commas, the save strings of properties that report needSave.
        StringBuilder sb = new StringBuilder("");
        for (Property property : Property.getList(this)) {
            if (!property.needSave()) continue;
            if (sb.length() != 0) sb.append(",");
            sb.append(property.getSaveString());
        }
        String key = String.format("%d,%s", getProductId(), getMac());
        _service.getSettingsMgr().set("NodeCollection", key, sb.toString());
        _service.getSettingsMgr().save();
    }

    public void removeSettings() {
        StringBuilder sb = new StringBuilder("");
        for (Property property : Property.getList(this)) {
            if (!property.needSave()) continue;
            if (sb.length() != 0) sb.append(",");
            sb.append(property.getSaveString());
        }
        String key = String.format("%d,%s", getProductId(), getMac());
        // Deletes the key that saveSettings writes, then persists the change.
        _service.getSettingsMgr().remove("NodeCollection", key);
        _service.getSettingsMgr().save();
    }

    public void loadSettings(String content) {
        // Records are comma-separated "name=value" pairs. A name containing "|", such as
        // "Ch1|Alias", is not a node property and is skipped here.
        String[] records = content.split(",");
        for (String record : records) {
            String pName = record.split("=")[0];
            if (pName.split("\\|").length == 1) {
                //Process Node property
                Property.loadSettings(this, record);
            }
        }
    }

    public long getTimeStamp(boolean isLocalTime) {
        if (isLocalTime)
            return tsLocal;
        else
            return tsGMT;
    }

    public void addIgnoreSensorDataCount() {
        synchronized (this) {
            // Locked so that it pairs with the decrement in parseAutoSend.
            ignoreSensorDataCount += 1;
        }
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public int getBranchId() {
        return branchId;
    }

    public void setLQI(int uplinkLQI, int downlinkLQI) {
        this._uplinkLQI = uplinkLQI;
        this._downlinkLQI = downlinkLQI;
    }

    public float getLQIPercent() {
        try {
            // Example: uplink 122 gives (122-64)/(180-64) = 0.5. Values of 64 or less give 0, and
            // values of 180 or more give 1.
            float percent = ((float) this._uplinkLQI - (float) Node.LQI_LOW)
                    / ((float) Node.LQI_HIGH - (float) Node.LQI_LOW);
            if (percent < 0) return 0.f;
            if (percent > 1.0f) return 1.0f;
            return percent;
        } catch (Exception e) {
            return 0;
        }
    }

    public void setAlias(String alias){
        // Also written to preferences under the key the constructor reads back on creation.
        PARAM_ALIAS.setValue(alias);
        PreferencesWrap preferencesWrap = new PreferencesWrap(_service);
        preferencesWrap.putString(_mac + "_alias", alias);
        preferencesWrap.commit();
    }

    public String getAlias(){
        String alias = PARAM_ALIAS.getValue();
        // An empty alias falls back to the node name. Debug builds append bridgeId, as in
        // "Lamp[3]".
        if (TextUtils.isEmpty(alias))
            alias = getName();
        if (Define.DEBUG)
            alias += String.format("[%d]", bridgeId);
        return alias;
    }

    public String getRawAlias(){
        return PARAM_ALIAS.getValue();
    }

    public boolean isNeedRefreshUi() {
        return _isNeedRefreshUi;
    }

    public void clearNeedRefreshUiFlag() {
        _isNeedRefreshUi = false;
    }
}
