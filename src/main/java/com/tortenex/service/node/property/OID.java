/*
 * Represents one addressable data point of a device node as a Property, configured after reg() or
 * copy() through chained setters that each return this. Get and set calls turn a string value into
 * bytes through pluggable providers and send them through the owner node's Gateway, while parse()
 * turns reply bytes into log text through pluggable parsers. An OID whose commandType is not
 * NotCommand is bound to another OID and takes its name, value, range, mask, trigger and alarm
 * state from it. setValue clamps range values, recomputes the trigger flag and checks attached
 * rule conditions against the active Scenario, telling the gateway's rule manager when a result
 * changes. Static helpers filter a node's property list, and getBehaviorSaveString writes rule
 * behaviors as hex text.
 */
package com.tortenex.service.node.property;

import android.content.Context;
import android.os.Vibrator;

import com.tortenex.common.CircularBuffer;
import com.tortenex.common.Define;
import com.tortenex.common.Helper;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CommandAction;
import com.tortenex.service.CoreService;
import com.tortenex.service.CtrlableInfo;
import com.tortenex.service.Parser.MqttHaParser;
import com.tortenex.service.Scenario;
import com.tortenex.service.SessionId;
import com.tortenex.service.controlrule.Operator;
import com.tortenex.service.controlrule.RuleBehavior;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance belongs to one owner Node, and every send goes through owner.getGateway(). The
 * endpoint, cluster, attribute and type fields let replies be matched by those four numbers as
 * well as by the plain id.
 */
public class OID extends Property {
    
    public static final int NO_SUPPORT = -1;
    /**
     * Default for dataLen, so getDataLength returns -1 until setRequestDataLength is called.
     */
    public static final int IGNORE_DATA_LENGTH = -1;
    public static final int DYNAMIC_DATA_LENGTH = 0xFFFF;
    
    public final static boolean DISABLE_OID_PARSE_LOG = false;
    
    
    /**
     * NotCommand is the constructor default; any other value makes isCommand() true and switches
     * name, value, range, mask and alarm queries to bindingOID. Only the three-argument setCommand
     * assigns MultiAction by itself; the other overload takes the type from its caller.
     */
    public enum CommandType {
        NotCommand,
        OnOff,
        Analog,
        PushOnOff,
        ActionNoSubItem,
        MultiAction,
        PushButton,
    }
    
    /**
     * Turns a string value into the payload bytes handed to Gateway.sendCommand; get() uses
     * getProvider and the single-command set paths use setProvider.
     */
    static public interface DataProvider {
        public byte[] get(OID oid, String val);
    }
    
    /**
     * Drives the bridge overload of set(): it sends getTotalCount(oid) commands, asking get(oid,
     * i, val) for the bytes of index i from 0 upward.
     */
    static public interface MultiDataProvider {
        public int getTotalCount(OID oid);
        public byte[] get(OID oid, int index, String val);
    }
    
    /**
     * Receives the reply buffer with an offset and content length; the returned text is appended
     * to the log line that parse() builds.
     */
    static public interface DataParser {
        public String parse(OID oid, CircularBuffer dat, int offset, int clen);
    }
    
    /**
     * getSavePayload supplies the bytes that getBehaviorSaveString appends as hex, and
     * parseFromFilePayload reads such bytes back.
     */
    static public interface RuleProvider {
        public byte[] getSavePayload(OID oid, String payload);
        public String parseFromFilePayload(OID oid, byte[] dat);
    }
    
    // 不提供任何資料
    public static final DataProvider DataProvider_Empty = new DataProvider() {
        @Override
        public byte[] get(OID oid, String val) {
            // Callers get null, not an empty array.
            return null;
        }
    };
    
    // 將字串轉為單一 byte
    public static final DataProvider DataProvider_Byte = new DataProvider() {
        @Override
        public byte[] get(OID oid, String val) {
            // Byte.parseByte accepts only decimal text in -128..127, so "200" or "" throws
            // NumberFormatException to the caller of get or set.
            return new byte[]{Byte.parseByte(val)};
        }
    };
    
    // OID 屬性群 ============================================
    private StkLog Log;
    /**
     * Also the result of needSave() and the filter used by getAllOptional.
     */
    protected boolean isOptional;
    /**
     * Persisted as the first field of getSaveValue and restored by loadSaveValue.
     */
    protected boolean isVisible;
    /**
     * -1 until reg() assigns it; match(Node, int) and checkBehaviorId compare against it.
     */
    protected int id;
    protected int dataLen = IGNORE_DATA_LENGTH;
    /**
     * Empty means no custom name; a non-empty value wins over every other source in getName.
     */
    protected String customName;
    /**
     * -1 until setCmdWaitAfterMSec is called; this class only stores and returns it.
     */
    protected long _cmdWaitAfterMSec = -1;
    // =======================================================
    
    protected boolean removePreSendQueue;
    
    
    /**
     * Only read through isEnable().
     */
    protected boolean isEnable = true;
    
    // 指令相關屬性 ==========================================
    protected CommandType commandType;
    /**
     * Source of name, value, range, mask, trigger and alarm for command OIDs, and the target whose
     * value set() updates for display.
     */
    protected OID bindingOID;
    
    // 用於 NotCommand 的需求(基本上只要有指令就不用理會)
    protected String triggerValue;
    /**
     * Sent by setTrigger(false) when the bound OID has no mask, as triggerValue is by
     * setTrigger(true).
     */
    protected String noTriggerValue;
    
    /**
     * Non-zero means the value is read as a bit flag through Tools.chkFlag and setTrigger ORs or
     * clears these bits instead of sending trigger strings.
     */
    protected int mask;
    // ========================================================
    
    
    // 語系方面支援
    protected String nameKeyStr;
    
    
    // 可控RULE==============================================
    public byte bridgeId;
    
    /**
     * True makes isRule() report the OID as usable in rules; unsetToControllable clears only this
     * flag.
     */
    protected boolean isRule;
    /**
     * Together with isNeedShift and cmdActionArray this picks the layout in getBehaviorSaveString.
     */
    protected boolean isCanSetRule;
    /**
     * Selects the device-info layout in getBehaviorSaveString, where catchSize sets the length.
     */
    protected boolean isNeedShift;
    
    /**
     * Only set by setReplyFailed and read by isReplyFailed.
     */
    protected boolean isReplyFailed; 
    
    // 儲在設備中的資料大小
    protected int catchSize; 
    /**
     * Only stored by setToControllable and returned by getShift.
     */
    protected int shift; 
    
    /**
     * Written as the first hex field of each save string and compared by checkBehaviorId.
     */
    protected int ruleSubId;
    
    /**
     * Used by getBehaviorSaveString for value 1 when no provider layout applies; the no-trigger
     * string is used for any other value.
     */
    protected String constRuleTriggerValue;
    protected String constRuleNoTriggerValue;
    
    /**
     * Non-null turns on isMultiChooseType, and getBehaviorSaveString picks the entry whose index
     * is the rule value.
     */
    protected String[] constRuleMultiValueArray;
    // =====================================
    
    // Command und Action ====================================
    public CommandAction[] cmdActionArray;
    // ======================================================
    
    protected DataProvider getProvider;
    protected DataProvider setProvider;
    /**
     * When set, the bridge overload of set() uses it instead of setProvider.
     */
    protected MultiDataProvider multiSetProvider;
    
    protected DataParser getParser;
    protected DataParser setParser;
    protected RuleProvider ruleProvider;
    
    /**
     * SessionId.ToMiddleGatewayDaemon unless setSessionId replaces it; only returned by
     * getSessionId here.
     */
    protected SessionId sid;

    
    // 情境精靈與Rule共用資料設定
    protected ArrayList<RuleBehavior> actionDataList;
    /**
     * Rules whose thresholds setValue checks on every value change; null after onDestroy, which
     * every user here checks for.
     */
    protected ArrayList<RuleBehavior> conditionDataList;
    
    /**
     * Public and not written by the code here.
     */
    public String headerMacStr;
    
    // Home Asssistant屬性 ================================================
    public int haEndPoint;
    /**
     * The four endpoint, cluster, attribute and type values must all be equal for the
     * five-argument match; the set() write path also reads them from bindingOID.
     */
    public int haClusterId;
    public int haAttrId;
    public int haAttrType;
    public String haValueFormat;
    /**
     * Copied and stored by setHA but not read here.
     */
    public double haValueRatio;
    public String haDefaultValue;
    
    /**
     * The logger tag uses the incoming name, but this.nameKeyStr is reset to "" below, so language
     * lookup uses only a key given through setLanguage.
     */
    protected OID(Node node, String nameKeyStr, String val) {
        super(node, nameKeyStr, val);
        
        this.Log = new StkLog(nameKeyStr);
        
        this.customName = "";
        
        this.id = -1;
        this.isOptional = false;
        this.isVisible = false;
        
        getParser = null;
        setParser = null;
        getProvider = null;
        setProvider = null;
        
        removePreSendQueue = false;
        
        commandType = CommandType.NotCommand;
        bindingOID = null;
        
        // 兼容舊有UI
        triggerValue = "1";
        noTriggerValue = "0";
        
        this.mask = 0;
        
        this.nameKeyStr = "";
        
        this.isRule = false;
        this.isCanSetRule = false;
        this.isNeedShift = false;
        this.isReplyFailed = false;
        this.catchSize = 0;
        this.shift = 0;
        
        constRuleTriggerValue = "";
        constRuleNoTriggerValue = "";
        constRuleMultiValueArray = null;
        
        this.ruleProvider = null;
        
        // Created non-null so addCondition and addOutput take effect until onDestroy sets them to
        // null.
        this.conditionDataList = new ArrayList<>();
        this.actionDataList = new ArrayList<>();
        
        this.sid = SessionId.ToMiddleGatewayDaemon; 

        
        cmdActionArray = null;
        
        _cmdWaitAfterMSec = -1;
    }
    
    /**
     * Single-id form passes the same number for both ids.
     */
    static public OID reg(Node node, String name, int id) {
        return reg(node, name, id, id);
    }
    
    /**
     * Builds an OID with an empty initial value and tags it as PropertyType.OID, which getOIDList
     * needs to find it.
     */
    static public OID reg(Node node, String name, int id, int watchDogId) {
        
        OID oid = new OID(node, name, "");
        
        oid.type = Property.PropertyType.OID;
        oid.id = id;
        
        return oid;
    }
    
    /**
     * Registers a fresh OID with id -1; the private copy then overwrites the id with source.id.
     */
    static public OID copy(Node node, String nameKeyString, OID oid) {
        return OID.reg(node, nameKeyString, -1, -1).copy(oid);
    }
    
    //////////////////////////////////////////////////////////////////////////////
    private OID copy(OID source) {
        // Copies configuration only: providers, parsers, bindingOID, cmdActionArray and
        // constRuleMultiValueArray are shared by reference, while the current value, customName,
        // isEnable, rule lists, trigger and alarm flags, bridgeId and _extData keep their
        // new-instance defaults.
        this.id = source.id;
        this.dataLen = source.dataLen;
        this.isOptional = source.isOptional;
        this.isVisible = source.isVisible;
        
        this.getParser = source.getParser;
        this.setParser = source.setParser;
        this.getProvider = source.getProvider;
        this.setProvider = source.setProvider;
        this.multiSetProvider = source.multiSetProvider;
        this.removePreSendQueue = source.removePreSendQueue;
        
        this.commandType = source.commandType;
        this.bindingOID = source.bindingOID;
        this.triggerValue = source.triggerValue;
        this.noTriggerValue = source.noTriggerValue;
        
        this.mask = source.mask;
        this.minVal = source.minVal;
        this.maxVal = source.maxVal;
        
        this.nameKeyStr = source.nameKeyStr;
        this.unitKey = source.unitKey;
        this.isRule = source.isRule;
        this.isCanSetRule = source.isCanSetRule;
        this.isNeedShift = source.isNeedShift;
        this.isReplyFailed = source.isReplyFailed;
        this.catchSize = source.catchSize;
        this.shift = source.shift;
        
        this.ruleSubId = source.ruleSubId;
        
        constRuleTriggerValue = source.constRuleTriggerValue;
        constRuleNoTriggerValue = source.constRuleNoTriggerValue;
        
        constRuleMultiValueArray = source.constRuleMultiValueArray;
        
        this.ruleProvider = source.ruleProvider;
        this.sid = source.sid;
        
        this.isSceneItem = source.isSceneItem;
        
        this.haEndPoint = source.haEndPoint;
        this.haClusterId = source.haClusterId;
        this.haAttrId = source.haAttrId;
        this.haAttrType = source.haAttrType;
        this.haValueFormat = source.haValueFormat;
        this.haValueRatio = source.haValueRatio;
        this.haDefaultValue = source.haDefaultValue;
        
        this.cmdActionArray = source.cmdActionArray;
        
        this._cmdWaitAfterMSec = source._cmdWaitAfterMSec;
        
        return this;
    }
    
    public OID setLanguage(String nameKeyStr, int unitKey) {
        
        // 寫成 nameKeyStr_0, nameKeyStr_1, ... 等
        this.nameKeyStr = nameKeyStr;
        // getName looks up nameKeyStr and getValue looks up nameKeyStr plus "_" and the lowercased
        // value; unitKey -1 means no unit text is appended.
        this.unitKey = unitKey;
        
        return this;
    }


    
    // 決定此項目是否可選用
    public OID setOptional(boolean isOptional, boolean isVisible) {
        
        // isOptional also decides needSave().
        this.isOptional = isOptional;
        this.isVisible = isVisible;
        
        return this;
    }
    
    /**
     * Both zero means "not a range type"; any other pair makes setValue clamp, so setRange(0, 100)
     * turns "150" into "100".
     */
    protected int minVal, maxVal;
    public OID setRange(int minVal, int maxVal) {
        this.minVal = minVal;
        this.maxVal = maxVal;
        
        return this;
    }
    
    public OID setMask(int mask) {
        this.mask = mask;
        return this;
    }
    
    public OID setTriggerValue(String triggerValue, String noTriggerValue) {
        this.triggerValue = triggerValue;
        this.noTriggerValue = noTriggerValue;
        
        return this;
    }
    
    /**
     * Only stored and returned by getDataLength here.
     */
    public OID setRequestDataLength(int dataSize) {
        
        this.dataLen = dataSize;
        
        return this;
    }
    
    public OID setSessionId(SessionId sid) {
        this.sid = sid;
        
        return this;
    }
    
    public OID setCmdWaitAfterMSec(long ms) {
        _cmdWaitAfterMSec = ms;
        return this;
    }
    
    /**
     * Marks this OID as a command of the given type bound to bindingOID; the fourth argument is
     * not read.
     */
    public OID setCommand(boolean isOptional, boolean isVisible,
                             CommandType type, boolean _ignored, OID bindingOID) {
        
        setOptional(isOptional, isVisible);
        
        this.commandType = type;
        this.bindingOID = bindingOID;
        
        return this;
    }
    
    /**
     * Always optional; setAction later sends only entries found in cmdArray.
     */
    public OID setCommand(boolean isVisible, OID bindingOID, CommandAction[] cmdArray) {
        
        setOptional(true, isVisible); 
        
        this.commandType = CommandType.MultiAction;
        this.bindingOID = bindingOID;
        this.cmdActionArray = cmdArray;
        
        return this;
    }

    public OID setHA(int endpoint, int clusterId, int attr, int attrType, String defaultValue, double ratio) {
        // Uses "%.0f" as the value format.
        return setHA(endpoint, clusterId, attr, attrType, defaultValue, ratio, "%.0f");
    }

    public OID setHA(int endpoint, int clusterId, int attr, int attrType, String defaultValue, double ratio, String valueFormat) {
        this.haEndPoint = endpoint;
        this.haClusterId = clusterId;
        this.haAttrType = attrType;
        this.haAttrId = attr;
        this.haDefaultValue = defaultValue;
        this.haValueRatio = ratio;
        this.haValueFormat = valueFormat;
        
        // Runs the normal setValue path, so for a range OID the default must parse as a float, and
        // for a command OID nothing is stored.
        this.setValue(defaultValue);
        
        return this;
    }
    
    public OID setGetParser(DataParser gp) {
        getParser = gp;
        
        return this;
    }
    
    public OID setSetParser(DataParser sp) {
        setParser = sp;
        
        return this;
    }
    
    public OID setGetProvider(DataProvider provider) {
        getProvider = provider;
        
        return this;
    }
    
    public OID setSetProvider(DataProvider provider) {
        setProvider = provider;
        
        return this;
    }
    
    public OID setMultiSetProvider(MultiDataProvider provider) {
        multiSetProvider = provider;
        
        return this;
    }
    
    public OID setRemovePreSendQueue(boolean remove) {  
    
        // Returned by getNeedRemovePreSendQueue for the sending side to read.
        this.removePreSendQueue = remove;
    
        return this;
    }
    
    public OID setReplyFailed() {
        isReplyFailed = true;
        
        return this;
    }
    
    public OID setToControllable(int subId, RuleProvider provider) {
        
        // Rule with a provider but no shift; getBehaviorSaveString then writes the command layout
        // or the condition layout.
        isRule = true;
        isCanSetRule = true;
        isNeedShift = false;
        catchSize = 0;
        shift = 0;
        
        ruleSubId = subId;
        ruleProvider = provider;
        
        return this;
    }
    
    public OID setToControllable(boolean canSetRule, int size, int shift, int subId, RuleProvider provider) {
        
        // With isNeedShift true, getBehaviorSaveString writes the device-info layout whose length
        // comes from size.
        isRule = true;
        isCanSetRule = canSetRule;
        isNeedShift = true;
        catchSize = size;
        this.shift = shift;
        
        ruleSubId = subId;
        ruleProvider = provider;
        
        return this;
    }
    
    public OID setToControllable(String trueString, String falseString) {
        
        isRule = true;
        // isNeedShift is left as is; when it is false and cmdActionArray is null,
        // getBehaviorSaveString writes "00 " plus trueString for value 1 and falseString
        // otherwise.
        isCanSetRule = false;
        
        constRuleTriggerValue = trueString;
        constRuleNoTriggerValue = falseString;
        
        return this;
    }
    
    public OID setToControllable(String str[]) {
        
        isRule = true;
        isCanSetRule = false;

        // Copies the elements into a new array, so later edits to the caller's array do not change
        // this OID; a null argument throws NullPointerException.
        constRuleMultiValueArray = new String[str.length];
        for (int i=0; i<str.length; i++) {
            constRuleMultiValueArray[i] = str[i];
        }
        
        return this;
    }
    
    public OID unsetToControllable() {
        // Leaves the other rule settings in place, so setting isRule again restores the previous
        // behavior.
        isRule = false;
        
        return this;
    }
    
    // Scenario用
    protected boolean isSceneItem = false;
    /**
     * Copied by copy() and read through getIsSceneItem.
     */
    public OID setSceneItem(boolean isSceneItem) {
        this.isSceneItem = isSceneItem;
        return this;
    }
    public boolean getIsSceneItem() { return isSceneItem; }
    
    // 用於取得對應的ID (OID)
    public int getID() {
       return id;
    }
    
    
    public Gateway.SendResult get(String payload, boolean isNeedCheckReply) {
        
        // Without a getProvider a failed SendResult carrying the message is returned and nothing
        // is sent.
        if (getProvider == null) {
            
            String text = String.format("Can't get %s", name);
            Log.w(text);
            
            return owner.getGateway().new SendResult(false, text);
        }
        
        Gateway gateway = owner.getGateway();
        
        // The third flag is true only here; every set path passes false and reply() passes the
        // reply-check flag in that position.
        return gateway.sendCommand(this, isNeedCheckReply, true, false, getProvider.get(this, payload));
    }
    
    public Gateway.SendResult set(String value, boolean isNeedCheckReply, byte bridgeId) {
        
        // Stored before sending so the gateway can read it from this OID during sendCommand.
        this.bridgeId = bridgeId;
        
        Gateway.SendResult sr = null;
        Gateway gateway = owner.getGateway();
        
        if (multiSetProvider != null) {
            
            // A count of zero or less sends nothing and the method returns null; otherwise only
            // the last command's result is returned.
            int totalCount = multiSetProvider.getTotalCount(this);
            for (int i=0; i<totalCount; i++) {
                sr = gateway.sendCommand(this, isNeedCheckReply, false, false, multiSetProvider.get(this, i, value));
            }
        }
        else {
            
            if (setProvider != null) {
                
                // 當 bindingOID != null 時, 更動值給UI呈現使用
                if (bindingOID != null) {
                    // The bound OID is updated before sending, so the display shows the new value
                    // even when the send fails.
                    bindingOID.setValue(value);
                }
                
                sr = gateway.sendCommand(this, isNeedCheckReply, false, false, setProvider.get(this, value));
            }
            else {
                
                String text = String.format("%s No Any Set provider", name);
                Log.w(text);
                
                sr = owner.getGateway().new SendResult(false, text);
            }
        }
        
        return sr;
    }
    
    public Gateway.SendResult set(String value, boolean isNeedCheckReply) {
        
        // setProvider is required up front, even on the MQTT branch that builds its payload from
        // bindingOID's endpoint fields instead.
        if (setProvider == null) {
            
            String text = String.format("Can't set %s", name);
            Log.w(text);
            
            return owner.getGateway().new SendResult(false, text);
        }
        
        // This overload always targets bridge 0.
        bridgeId = 0;
        
        byte[] sendData;
        if (Define.MQTT) {
            String GWMAC = owner.haGatewayMac;
            CtrlableInfo GW = null;
            CtrlableInfo[] ctrlGwList = owner.getGateway().getCtrlableGatewayList();
            // Finds the controllable gateway whose mac equals the owner's haGatewayMac; the first
            // match wins.
            for (int i=0;i<ctrlGwList.length;i++) {
                if (ctrlGwList[i].mac.compareTo(GWMAC) == 0) {
                    GW = ctrlGwList[i];
                    break;
                }
            }

            String MAC = owner.getMac();
            String cmd;
            // Any gateway type other than "zb" gets the provider bytes as hex inside a write
            // object; "zb" gets the bound OID's endpoint, cluster, attribute and type with the
            // value converted by MqttHaParser.
            if (GW.type.compareTo("zb") != 0) {
                byte[] data = setProvider.get(this, value);
                cmd = String.format("{\"write\":{\"sn\":0,\"tick\":\"0\",\"sid\":%d,\"cmd\":0,\"dev_id\":\"0x%s\",\"pid\":%d,\"oid\":%d,\"len\":%d,\"cont\":\"%s\"}}",
                        5,
                        MAC,
                        owner.getProductId(),
                        getID(),
                        data.length,
                        Tools.byteArrayToHexString(data, 0, data.length));
            }
            else {
                cmd = String.format("{\"write\":{\"sn\":\"0xFF\",\"dev_id\":\"0x%s\",\"ep\":%d,\"cluster_id\":\"0x%04X\",\"atts\":[{\"id\":\"0x%04X\",\"type\":\"0x%02X\",\"value\":\"%s\"}]}}",
                        MAC,
                        bindingOID.haEndPoint,
                        bindingOID.haClusterId,
                        bindingOID.haAttrId,
                        bindingOID.haAttrType,
                        MqttHaParser.valueToByteArrayString(bindingOID, value));
            }
            // String.getBytes() uses the platform default charset.
            sendData = cmd.getBytes();
        }
        else {
            // Without MQTT the provider's bytes are sent unchanged.
            sendData = setProvider.get(this, value);
        }
        
        return owner.getGateway().sendCommand(this, isNeedCheckReply, false, false, sendData);
    }
    
    // 直接傳送原始資料, 並固定使用第一個 Bridge
    public Gateway.SendResult set(byte[] data, boolean isNeedCheckReply) {
        
        // Bypasses providers and bindingOID; setAction sends its action bytes through here.
        bridgeId = 0;
        return owner.getGateway().sendCommand(this, isNeedCheckReply, false, false, data);
    }
    
    // Get/Set 使用時，請放置到Thread去作
    public Gateway.SendResult run(boolean isGet, String payload, boolean isNeedCheckReply) {
        
        // A set request goes through set(String, boolean), which resets bridgeId to 0.
        if (isGet) {
            return get(payload, isNeedCheckReply);
        }
        
        return set(payload, isNeedCheckReply);
    }
    
    
    
    // 這個是直接對GW裝置回復
    public Gateway.SendResult reply(byte[] data, boolean isNeedCheckReply) {
        
        // Unlike get and set, the check flag goes in the third position and the fourth flag is
        // true.
        return owner.getGateway().sendCommand(this, false, isNeedCheckReply, true, data);
    }
    
    // 指令被回覆結果，都會在這裡被觸發
    public String parse(boolean isGet, CircularBuffer data, int offset, int clen) {
        
        // A missing parser returns a message; only the get direction logs it, so absent set
        // parsers stay silent.
        DataParser parser = isGet ? getParser : setParser;
        if (parser == null) {
            
            String message = String.format("Can't parse[%s] %s", (isGet ? "Get" : "Set"), name);
            if (isGet) {
                Log.w(message);
            }
            
            return message;
        }
        
        
        // Built once and cached, so later changes to the name or the owner's bridgeId do not show
        // in the title.
        if (dbgTitle == null) {
            dbgTitle = String.format("(%s)[%d]'s %s ", owner.getMac().replace(":",""), getOwner().bridgeId, toString());
        }
        
        boolean needMark = false;
        // IDs whose low byte is zero, for example 0x0200, log a separator line instead of the
        // result; the result is still returned.
        if ( (getID() & 0xff) == 0) {
            needMark = true;
            
            Log.i(dbgTitle + " ==============================");
        }
        
        String result = isGet ? "Get => " : "Set =>";
        result = dbgTitle + result;
        result += parser.parse(this, data, offset, clen);
        
        if (needMark == false) {
            Log.i(result);
        }
        
        return result;
    }
    
    protected String dbgTitle = null;

    // 只比對所屬裝置與 ID
    public boolean match(Node dev, int oid) {
        
        // Uses the owner Node's equals, so the same id on another node does not match.
        if (owner.equals(dev) == false) {
            return false;
        }
        
        return (getID() == oid);
    }
    
    
    
    public boolean match(Node dev, int epIndex, int clusterId, int attrId, int attrType) {
        
        // Every one of the four numbers must match in addition to the owner.
        if (owner.equals(dev) == false) {
            return false;
        }
        
        if (haEndPoint != epIndex) return false;
        if (haClusterId != clusterId) return false;
        if (haAttrType != attrType) return false;
        if (haAttrId != attrId) return false;
        
        return true;
    }
    
    public boolean isCanGet() {
        
        // True exactly when a getProvider is set.
        if (getProvider == null) {
            return false;
        }
        
        return true;
    }
    
    public boolean isCanSet() {
        
        // Either provider counts, though set(String, boolean) still needs setProvider; only the
        // bridge overload uses multiSetProvider.
        if (setProvider == null && multiSetProvider == null) {
            return false;
        }
        
        return true;
    }
    
    
    public DataProvider getProvide(boolean isGet) {
        // Never returns the multi provider.
        return isGet ? getProvider : setProvider;
    }
    
    //////////////////////////////////////////////////////////
    public DataParser getGetParser() {
        return getParser;
    }
    
    public DataParser getSetParser() {
        return setParser;
    }

    public boolean getNeedRemovePreSendQueue() {
        return removePreSendQueue;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }
    
    @Override
    public boolean needSave() {
        return isOptional;
    }
    


    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }
    
    public boolean isEnable() {
        return this.isEnable;
    }

    public boolean isOptional() {
        return isOptional;
    }
    
    
    public void setCustomName(String customName) {
        
        // Skips the assignment when the name is unchanged.
        if (this.customName.compareTo(customName) == 0)
            return;
        
        this.customName = customName;
    }
    


    @Override
    public String getName() {
        
        // Order is custom name, then the bound OID's name for commands, then the localized
        // nameKeyStr text with the base name as fallback.
        if (customName.length() > 0) {
            return customName;
        }
        
        if (isCommand()) {
            return bindingOID.getName();
        }
        
        String ret = super.getName();
        if (nameKeyStr.length() > 0) {
            ret = CoreService.getInstance().helper.str.get(nameKeyStr, ret);
        }
        return ret;
    }
    
    public String getCustomName() {
        return customName;
    }
    
    public boolean isCommand() {
        return (commandType != CommandType.NotCommand);
    }
    
    public CommandType getCommandType() {
        return commandType;
    }
    
    static public List<OID> getOIDList(Node node) {
        
        // Returns a new list; a node without properties gives an empty list.
        List<OID> rets = new ArrayList<>();
        
        List<Property> props = Property.getList(node);
        if (props == null) {
            return rets;
        }
        
        for (Property prop : props) {
            // The cast below relies on the type tag set by reg().
            if (prop.type != PropertyType.OID) {
                continue;
            }

            OID oid = (OID) prop;

            rets.add(oid);
        }
        
        return rets;
    }
    
    static private List<OID> getAllVisible(Node node, boolean wantGetCommand) {
        
        List<OID> rets = new ArrayList<>();
        
        // Battery nodes report no commands, so the command query returns an empty list for them.
        if (wantGetCommand) {
            if (node.isBatteryNode()) {
                return rets;
            }
        }
        
        List<Property> props = Property.getList(node);
        if (props == null) {
            return rets;
        }
        
        for (Property prop : props) {
            if (prop.type != PropertyType.OID) {
                continue;
            }

            OID oid = (OID) prop;

            if (oid.isVisible() == false) {
                continue;
            }
            
            // Visible info lists only non-command OIDs and visible command lists only command
            // OIDs, so each visible OID shows up in exactly one of them.
            if (oid.isCommand() != wantGetCommand) {
                continue;
            }

            rets.add(oid);
        }
        
        return rets;
    }
    
    static public List<OID> getAllVisibleInfo(Node node) {
        
        return getAllVisible(node, false);
    }
    
    static public List<OID> getAllVisibleCommand(Node node) {
        
        return getAllVisible(node, true);
    }
    
    
    static private List<OID> getAllOptional(Node node, boolean wantGetCommand) {
        
        List<OID> rets = new ArrayList<>();
        
        // As in getAllVisible, battery nodes return no commands.
        if (wantGetCommand) {
            if (node.isBatteryNode()) {
                return rets;
            }
        }
        
        List<Property> props = Property.getList(node);
        if (props == null) {
            return rets;
        }
        
        for (Property prop : props) {
            if (prop.type != PropertyType.OID) {
                continue;
            }

            OID oid = (OID) prop;

            // Same filtering as getAllVisible, but on isOptional instead of visibility.
            if (oid.isOptional() == false) {
                continue;
            }
            
            if (oid.isCommand() != wantGetCommand) {
                continue;
            }

            rets.add(oid);
        }
        
        return rets;
    }
    
    static public List<OID> getAllOptionalInfo(Node node) {
        
        return getAllOptional(node, false);
    }
    
    static public List<OID> getAllOptionalCommand(Node node) {
        
        return getAllOptional(node, true);
    }
    
    static public boolean isTrigger(Node node) {
        
        List<OID> list = getOIDList(node);
        
        for (OID oid : list) {    
            // Command OIDs are skipped because they only mirror their bound OID's state.
            if (!oid.isCommand() && oid.isTrigger()) {
                return true;
            }
        }
        return false;
    }
    static public boolean isAlarm(Node node) {
        
        List<OID> list = getOIDList(node);
        
        for (OID oid : list) {    
            if (!oid.isCommand() && oid.isAlarm()) {
                return true;
            }
        }
        return false;
    }
    
    static public OID get(Node node, int oid) {
        
        List<OID> list = getOIDList(node);
        
        // Returns the first OID with a matching id, or null.
        for (OID it : list) {
            if (it.match(node, oid)) {
                return it;
            }
        }
        return null;
    }
    
    static public ArrayList<OID> get(Node dev, int epIndex, int clusterId, int attrId, int attrType) {
        
        ArrayList<OID> oids = new ArrayList<>();
        
        // Several OIDs can share the same endpoint, cluster, attribute and type, so all matches
        // are returned.
        for (OID it : getOIDList(dev)) {
            if (!it.match(dev, epIndex, clusterId, attrId, attrType)) {
                continue;
            }
            
            oids.add(it);
        }
        return oids;
    }
    
    static public void clearAllCommand(Node node) {
        
        List<Property> props = Property.getList(node);
        if (props == null) {
            return;
        }
        
        // Walks backwards so removing an entry does not shift entries not yet visited.
        for (int i=props.size()-1;i>=0;i--) {
            Property prop = props.get(i);
            
            if (prop.type != PropertyType.OID) {
                continue;
            }

            OID oid = (OID) prop;
            
            if (oid.isCommand() == false) {
                continue;
            }
            
            // Removes by object from the list Property.getList returned.
            props.remove(oid);
        }
    }
    
    static public void clearAllCondition(CoreService service) {
        // Clears conditions, actions and scenario pairs on every OID of every node the service
        // holds.
        for (Node node : service.getNodeCollection()) {
            List<OID> list = getOIDList(node);
            for (OID oid : list) {
                oid.clearConditionAndAction();
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public boolean setTrigger(boolean is) {
        // Needs a command OID whose bound value is non-empty; a mask on the bound OID sets or
        // clears those bits, for example value 6 with mask 4 sends 6 for on and 2 for off,
        // otherwise the trigger or no-trigger string is sent. It returns true once the send is
        // issued, whatever the send result.
        if (isCommand() == false)
            return false;
        
        String payload = bindingOID.getValue();
        if (payload.length() <= 0)
            return false;
        
        try {
            String targetVal;
            if (bindingOID.mask != 0) {
                if (is) {
                    targetVal = String.valueOf(bindingOID.getInt() | bindingOID.mask);
                }
                else {
                    targetVal = String.valueOf(bindingOID.getInt() & ~bindingOID.mask);
                }
            }
            else {
                targetVal = is ? bindingOID.triggerValue : bindingOID.noTriggerValue;
            }
            
            // A pending wait-reply flag on the gateway is cleared before sending.
            Gateway gateway = owner.getGateway();
            
            if (gateway.isWaitingReply()) {
                gateway.clearWaitReplyFlag(gateway.OID_UI_CTRL_CLEAR_WAITFLAG, "");
            }
            
            set(targetVal, false);
            return true;
        } catch (Exception e) {
            // Covers errors such as a non-numeric bound value in getInt; the caller just sees
            // false.
            Log.e(e);
            return false;
        }
    }
    
    /**
     * Only for command OIDs bound to a range type; val is sent as a decimal string without a reply
     * check.
     */
    public void setTrigger(int val) {
        if (isCommand() == false)
            return;
        
        if (bindingOID.minVal == 0 && bindingOID.maxVal == 0) {
            Log.e("setTrigger(int val) only used by range type");
            return;
        }
        set(String.valueOf(val), false);
    }
    
    /**
     * Recomputed by setValue; command OIDs read their bound OID's flag instead.
     */
    protected boolean isTrigger;
    public boolean isTrigger() {
        if (isCommand()) {
            return bindingOID.isTrigger();
        }
        
        return isTrigger;
    }
    
    /**
     * Set by setValue from matching alarm rules, or directly by setAlarm.
     */
    protected boolean isAlarm;
    public boolean isAlarm() {
        if (isCommand()) {
            return bindingOID.isAlarm();
        }
        
        return isAlarm;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public int setValPercent(float ratio) {
        // Maps ratio onto the bound range with an inclusive span, then clamps: range 0..100 with
        // ratio 0.5 gives (101 × 0.5) + 0 = 50.5, truncated to 50, and ratio 1.0 gives 101,
        // clamped to 100.
        if (bindingOID == null) {
            Log.e("setValPercent only support command");
            return 0;
        }
        
        if (bindingOID.minVal == 0 && bindingOID.maxVal == 0) {
            Log.e("setValPercent(float percent) only used by range type");
            return 0;
        }
        
        int val = (int) (((getMax() - getMin()) + 1) * ratio + getMin());
        if (val > getMax()) {
            val = getMax();
        }
        if (val < getMin()) {
            val = getMin();
        }
        
        setValue(String.valueOf(val));
        bindingOID.setValue(val); // OID bindingOID 值更新
        return val;
    }
    
    public int getMin() {
        // Command OIDs report the bound OID's bounds, following the chain if that is also a
        // command.
        if (isCommand()) {
            return bindingOID.getMin();
        }
        
        return minVal;
    }
    
    
    public int getMax() {
        if (isCommand()) {
            return bindingOID.getMax();
        }
        
        return maxVal;
    }
    
    // 用於 set range 值後，返回目前比例
    public float getValPercent() {
        // Inverse of setValPercent using this OID's own bounds: value 50 in 0..100 gives 50 / 101
        // ≈ 0.495.
        if (minVal == 0 && maxVal == 0) {
            Log.e("getValPercent() only used by range type");
            return 0;
        }
        
        return (getFloat() - minVal) / ((maxVal - minVal) + 1);
    }
    

    public String getValue(boolean needName) {
        
        // Command OIDs return the bound OID's text, so a value stored on the command itself is
        // never shown.
        if (isCommand()) {
            return bindingOID.getValue(needName);
        }
        
        String val = valBuilder.toString();
        // With a mask the stored value collapses to "1" or "0" before lookup.
        if (this.mask != 0) {
            val = Tools.chkFlag(val, this.mask) ? "1" : "0";
        }
        
        String unit = "";
        if (unitKey != -1) {
            unit = owner.getGateway().getService().helper.str.get(unitKey);
        }
        
        if (needName) {
            // Looks up nameKeyStr, "_" and the lowercased value, falling back to the raw value,
            // and appends the unit: key "door" with value "1" looks up "door_1".
            return owner.getGateway().getService().helper.str.get(nameKeyStr + "_" + val.toLowerCase(), val) + unit;
        }
        else {
            
            // Because triggerValue defaults to "1", this returns "" unless setTriggerValue gave an
            // empty trigger.
            if (triggerValue.length() > 0) {
                return "";
            }
            
            return val;
        }
    }
    

    // 與 getValue 不同的地方是，需要再進行一次轉換(例如mask 或百分比轉換
    public String getTranslationValue(String val) {
        
        // Range-bound commands give a percent of (max − min) without the +1 used elsewhere, capped
        // at 100 only: range 0..200 with "50" gives 25, printed as " 25%". Other values use the
        // same localized lookup as getValue with names.
        if (isCommand()) {

            if (bindingOID.isRangeType()) {
                float per = ((Float.parseFloat(val) - bindingOID.minVal) / (float) (bindingOID.maxVal - bindingOID.minVal)) * 100;
                per = (per > 100) ? 100 : per;
                return String.format("%3.0f%%", per);
            }
            
            return bindingOID.getTranslationValue(val);
        }
        
        if (this.mask != 0) {
            val = Tools.chkFlag(val, this.mask) ? "1" : "0";
        }
        String unit = "";
        if (unitKey != -1) {
            unit = owner.getGateway().getService().helper.str.get(unitKey);
        }
        return owner.getGateway().getService().helper.str.get(nameKeyStr + "_" + val.toLowerCase(), val) + unit;
    }
    
    public boolean isMultiChooseType() {
        
        // Non-null only after setToControllable(String[]).
        return (constRuleMultiValueArray != null);
    }
    
    public boolean isRangeType() {
        if (isCommand()) {
            return bindingOID.isRangeType();
        }
        
        // Same zero-pair rule as setValue's clamp.
        return minVal != 0 || maxVal != 0;
        
    }
    
    public DataProvider getGetProvider() {
        return getProvider;
    }
    
    public DataProvider getSetProvider() {
        return setProvider;
    }
    
    /**
     * Command OIDs store nothing and return "". A value equal to the current one returns early, so
     * conditions are checked only when the value changes.
     */
    @Override
    public String setValue(String val) {
        
        if (isCommand()) {
            return "";
        }
        
        if (val.compareTo(valBuilder.toString()) == 0) { 
            return val;
        }
        
        // 超過 max/min 時, 限制在範圍內
        if (minVal != 0 || maxVal != 0) {
            // A non-numeric value throws NumberFormatException to the caller, since this is
            // outside the try block below. Clamped values are written as integer strings.
            float setVal = Float.parseFloat(val);
            if (setVal > maxVal) {
                 val = String.valueOf(maxVal);
            }
            if (setVal < minVal) {
                val = String.valueOf(minVal);
            }
        }
        
        valBuilder.setLength(0);
        valBuilder.append(val);
        
        // Trigger rule: a mask tests the flag, a range type starts false and later becomes true if
        // any active condition matches, and anything else must equal a non-empty triggerValue.
        if (this.mask != 0) {
            isTrigger = Tools.chkFlag(val, this.mask);
        }
        else if (isRangeType()) {
            isTrigger = false;
        }
        else {
            isTrigger = triggerValue.length() > 0 && (triggerValue.compareTo(val) == 0);
        }
        
        // After onDestroy no rules remain, so the alarm is cleared.
        if (conditionDataList == null) {
            isAlarm = false;
            return valBuilder.toString();
        }
        
        
        try {
            float inVal=0;
            // Value compared against thresholds: 1 or 0 for a mask, the parsed number for a range
            // or trigger OID, and 0 otherwise.
            if (this.mask != 0) {
                inVal = Tools.chkFlag(val, this.mask) ? 1 : 0;
            }
            else if (isRangeType()){ 
                inVal = Float.parseFloat(val);
            }
            else if (triggerValue.length() > 0) {
                inVal = Float.parseFloat(val);
            }
            
            boolean alarm = false;
            Scenario currentScenario = owner._service.getScenario();
            for (RuleBehavior r : conditionDataList) {
                // Rules not enabled for the current scenario neither change match state nor raise
                // alarms.
                if (r.owner.isScenario[currentScenario.id] == false) {
                    continue;
                }
                // A non-numeric threshold jumps to the catch and leaves the remaining rules
                // unchecked for this change.
                float threshold = Float.parseFloat(r.val);
                boolean isMatch = r.op.check(inVal, threshold);
                
                if (isRangeType()) {
                    isTrigger = isTrigger || isMatch;
                }
                
                // 第一次判斷或條件結果改變時才通知
                if (r.isMatch == null || r.isMatch != isMatch) {
                    r.isMatch = isMatch;
                    owner._gateway.getRuleManager(getOwner().bridgeId).onConditionMatchChanged(r);
                }
                
                // The alarm is true only while at least one matching rule belongs to an alarm
                // rule.
                if (isMatch && r.owner.isAlarmRule) {
                    alarm = true;
                }
            }
            isAlarm = alarm;
        } catch (Exception e) {
            // 解析失敗時保留原本的 isAlarm
        }
        return valBuilder.toString();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setAlarm(boolean on) {
        // A command passes the state to its bound OID and also records it on itself.
        if (isCommand()) {
            bindingOID.setAlarm(on);
        }
        
        if (this.isAlarm == on) {
            return;
        }
        
        if (on) {
            Gateway gateway = owner.getGateway();
            // Vibration happens only on the change from off to on; a repeated on does nothing.
            Vibrator mVibrator = (Vibrator) gateway.getService().getSystemService(Context.VIBRATOR_SERVICE);
            
            // 依模式震動一次, 不重複
            mVibrator.vibrate(new long[] { 250, 250, 100, 250, 250 }, -1);
        }
        
        this.isAlarm = on;
    }
    

    
    // 直接提供trigger的字串
    public String getOnOffString(boolean isOn) {
        
        // Command OIDs use the bound OID's key; the lookup key is that name plus "_1" for on and
        // "_0" for off.
        String name = nameKeyStr;
        if (isCommand()) {
            name = bindingOID.nameKeyStr;
        }
        
        String key = isOn ? name + "_1" : name + "_0"; 
        return owner.getGateway().getService().helper.str.get(key);
    }


    public int getMultiChooseCount() {
        
        // Zero when no multi-choice list was given.
        if (constRuleMultiValueArray == null) {
            return 0;
        }
        
        return constRuleMultiValueArray.length;
    }


    public boolean isRule() {
        return isRule;
    }


    public boolean isCanSetRule() {
        return isCanSetRule;
    }


    public boolean isNeedShift() {
        return isNeedShift;
    }
    
    public boolean isReplyFailed() {
        return isReplyFailed;
    }

    public int getSize() {
        // Returns catchSize, the stored data size given to setToControllable.
        return catchSize;
    }


    public int getShift() {
        return shift;
    }

    // 須回傳需要存入檔案用的指令字串
    public String getBehaviorSaveString(int behaviorId, Operator op, String val) {

        // Constant-string path: val must parse as an integer or this throws before the try; a
        // multi-choice index outside the array falls back through the catch to the trigger or
        // no-trigger string, so "1" yields "00 " plus constRuleTriggerValue.
        if (cmdActionArray == null && isCanSetRule == false && isNeedShift == false) {
            
            int rv = Integer.parseInt(val);
            try {
                // 多組選擇時, 直接取對應的字串
                if (isMultiChooseType()) {
                    return String.format("00 %s", constRuleMultiValueArray[rv]);
                }
                return String.format("00 %s", (rv == 1 ? constRuleTriggerValue : constRuleNoTriggerValue));
            } catch (Exception e) {
                return String.format("00 %s", (rv == 1 ? constRuleTriggerValue : constRuleNoTriggerValue));
            }
        }
        
        Helper h = CoreService.getInstance().helper;
        StringBuilder sb = new StringBuilder();
        
        // Every other layout needs a ruleProvider, even the shift layout.
        byte[] payload = ruleProvider.getSavePayload(this, val);
        
        // Each layout starts with ruleSubId as two hex digits and a space; command rules then give
        // the OID id and payload length, while shift and condition rules give a gateway OID id, a
        // length with 5 added, the behavior id, this id and the operator id.
        if (isCommand()) {
            sb.append(String.format("%02x ", ruleSubId));
            sb.append(String.format("%04x ", h.net.htonl(getID())));
            sb.append(String.format("%04x ", h.net.htonl(payload.length)));
        }
        else if (isNeedShift) {

            sb.append(String.format("%02x ", ruleSubId));
            sb.append(String.format("%04x ", owner.getGateway().OID_DEV_INFO_GROUP.getID()));
            sb.append(String.format("%04x ", h.net.htonl(catchSize) + 5L));
            sb.append(String.format("%04x", h.net.htonl(behaviorId)));
            sb.append(String.format("%04x", h.net.htonl(getID())));
            sb.append(String.format("%02x", op.getId()));
        }
        else {
            sb.append(String.format("%02x ", ruleSubId));
            sb.append(String.format("%04x ", owner.getGateway().OID_GW_CTRL_SET_CONDITION.getID()));
            sb.append(String.format("%04x ", h.net.htonl(payload.length + 5)));
            sb.append(String.format("%04x", h.net.htonl(behaviorId)));
            sb.append(String.format("%04x", h.net.htonl(getID())));
            sb.append(String.format("%02x", op.getId()));
        }
        
        for (byte b : payload) {
            // "%02x" on a byte prints negatives as unsigned, so each byte gives exactly two
            // digits, for example -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        
        return sb.toString();
    }
    
    
    
    // 情境精靈與Rule共用資料設定
    public void addCondition(RuleBehavior r) {
        
        // After adding the rule, the owner's scenario pairs are set from that rule's per-scenario
        // flags for every id below Scenario.MAX, so the last rule added decides them.
        if (conditionDataList == null) {
            return;
        }
        
        Log.d("%s' %s Add CONDITION %s %s", owner.toString(), getName(), r.op.toString(), r.val);
        
        conditionDataList.add(r);
        
        for (int i = 0; i < Scenario.MAX.id; i++) {
            owner.setPair(Scenario.findById(i), r.owner.isScenario[i]);
        }
        
    }
    
    public void addOutput(RuleBehavior r) {
        
        // Same pairing as addCondition, applied for output rules.
        if (actionDataList == null) {
            return;
        }
        
        Log.d("%s' %s Add OUTPUT %s %s", owner.toString(), getName(), r.op.toString(), r.val);
        
        actionDataList.add(r);
        
        for (int i = 0; i < Scenario.MAX.id; i++) {
            owner.setPair(Scenario.findById(i), r.owner.isScenario[i]);
        }
    }
    
    public void clearConditionAndAction() {
        
        if (conditionDataList != null) {
            conditionDataList.clear();
        }
        
        if (actionDataList != null) {
            actionDataList.clear();
        }
        // Clears the owner's pairs even when the lists are null.
        owner.clearPair();
    }

    public boolean checkBehaviorId(int behaviorId, int ruleSubId) {
        
        // Both the OID id and the rule sub-id must match.
        if ( (getID() == behaviorId) && (this.ruleSubId == ruleSubId) ) {
            return true;
        }
        
        return false;
    }
    
    public String parseFromFilePayload(byte[] dat) {
        // Needs the ruleProvider set by setToControllable.
        return ruleProvider.parseFromFilePayload(this, dat);
    }
    
    public int getDataLength() {
        return dataLen;
    }
    
    public int getMask() {
        // Command OIDs report the bound OID's mask.
        if (isCommand()) {
            return bindingOID.mask;
        }
        return mask;
    }
    
    public SessionId getSessionId() {
        return sid;
    }
    
    public OID getBindingOID() {
        
        // Non-command OIDs return null even if a binding was copied in.
        if (isCommand()) {
            return bindingOID;
        }
        
        return null;
    }

    // 儲存用的字串 (Ctrlable用
    @Override
    protected String getSaveValue() {
        // Written as visibility and name separated by "|", with "%N%" for an empty custom name,
        // for example "true|%N%".
        String name= "";
        if (customName.length()==0){
            name="%N%";
        }
        else{
            name = customName;
        }
        return String.valueOf(isVisible)+"|"+name;
    }

    // 取出儲存的字串 (Ctrlable用
    @Override
    protected void loadSaveValue(String val) {
        
        // Anything that does not split into exactly two parts is ignored, such as a custom name
        // that contains "|".
        String[] elements = val.split("\\|");
        if (elements.length != 2) {
            return;
        }
        
        setVisible(Boolean.parseBoolean(elements[0]));
        setCustomName(elements[1].replace("%N%", ""));
    }
    
    
    @Override
    public void onDestroy() {
        // Afterwards get and set report a missing provider, addCondition and addOutput do nothing,
        // and setValue clears the alarm.
        getParser = null;
        setParser = null;
        getProvider = null;
        setProvider = null;
        multiSetProvider = null;
        bindingOID = null;
        ruleProvider = null;
        conditionDataList = null;
        actionDataList = null;
        
        super.onDestroy();
    }
    
    @Override
    public String toString() {
        
        // Log lines and the cached parse title use this, so they show the custom or localized
        // name.
        return getName();
    }

    public void setAction(CommandAction act) {

        // Only command OIDs with an action array accept actions, and act must be the same object
        // as one of the entries, since equality is not enough.
        if (isCommand() == false) {
            return;
        }
        
        if (cmdActionArray == null) {
            Log.w("setAction, but array is null");
            
            return;
        }
        
        boolean isFound = false;
        for (CommandAction commandAction : cmdActionArray) {
            if (commandAction == act) {
                isFound = true;
                break;
            }
        }
        
        if (isFound == false) {
            Log.w("setAction, but can't found act is array");
            
            return;
        }
        
        set(act.data, false);
    }


    public long getCmdWaitAfterMSec() {
        return _cmdWaitAfterMSec;
    }


    /**
     * Free text that this class only stores and returns.
     */
    protected String _extData = "";
    public void setExtData(String data) {
        _extData = data;
    }
    
    public String getExtData() {
        return _extData;
    }

}
