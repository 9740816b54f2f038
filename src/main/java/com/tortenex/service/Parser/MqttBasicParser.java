/*
 * Receives MQTT messages from a gateway and uses the topic to work out which controllable gateway
 * sent them. It then routes the JSON payload to one of three abstract handlers, which subclasses
 * implement for report, node-list and event content. The handlers share the gateway and core
 * service references set in the constructor, and onDestroy clears them. Static helpers decode hex
 * text, read multi-byte values with the first byte least significant, and write values with the
 * first byte most significant. Another helper turns raw attribute bytes into a formatted string
 * using an OID's type, ratio and format, and stores the result on the OID.
 */
package com.tortenex.service.Parser;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeV2.JsonHelper;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.service.CoreService;
import com.tortenex.service.CtrlableInfo;
import com.tortenex.service.SessionId;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.property.OID;

public abstract class MqttBasicParser implements IParser {

    /**
     * Created with the gateway's name and used by the subclasses for all their logging.
     */
    protected StkLog Log;
    protected Gateway _gateway;
    protected CoreService _service;

    public MqttBasicParser(Gateway gw) {
        Log = new StkLog(gw.getName());
        _gateway = gw;
        _service = gw.getService();
    }

    @Override
    public void onDestroy() {
        // With both references nulled, a later parse fails at the gateway lookup, and that failure
        // is caught and only logged.
        _gateway = null;
        _service = null;
    }

    /**
     * Lowercases the text, then decodes two characters per byte: "1A2b" gives 0x1A, 0x2B. Digits
     * map by subtracting the character '0', and letters by subtracting 'a' and adding 10. Because
     * the length is halved, an odd final character is ignored.
     */
    protected static byte[] hexStrToByte(String hex) {
        hex = hex.toLowerCase();
        byte[] b_ret = new byte[hex.length() / 2];
        int idx = 0;
        for (idx = 0; idx < b_ret.length; idx++) {
            int sm = 0;
            for (int m = 0; m < 2; m++) {
                char ch = hex.charAt(idx * 2 + m);
                if (ch >= 0x30 && ch <= 0x39) {
                    ch -= 0x30;
                } else {
                    ch = (char) (ch - 0x61 + 10);
                }

                // The first character of a pair is weighted by 16 and the second by 1.
                sm += (int) Math.pow(16, (1 - m)) * ch;
            }

            b_ret[idx] = (byte) sm;
        }

        return b_ret;
    }

    /**
     * Reads len bytes from start with the first byte least significant. Each byte goes through
     * Tools.toInt and is weighted by 256 to the power of its position, so {0x34, 0x12} gives
     * 0x1234 = 4660. buff must hold start + len bytes.
     */
    protected static int convertToUShort(byte[] buff, int start, int len) {
        int ret = 0;

        for (int idx = 0; idx < len; idx++) {
            ret += (int) Math.pow(256, idx) * Tools.toInt(buff[start + idx]);
        }

        return ret;
    }

    /**
     * Same sum as convertToUShort but accumulated in a long, so four bytes do not wrap an int.
     */
    protected static long convertToUInt(byte[] buff, int start, int len) {
        long ret = 0;

        for (int idx = 0; idx < len; idx++) {
            ret = ret + (long) Math.pow(256, idx) * Tools.toInt(buff[start + idx]);
        }

        return ret;
    }

    protected static long convertToULong(byte[] buff, int start, int len) {
        long ret = 0;

        for (int idx = 0; idx < len; idx++) {
            ret += (long) Math.pow(256, idx) * Tools.toInt(buff[start + idx]);
        }

        return ret;
    }

    /**
     * Sums in a long and then narrows, so only the low 16 bits survive and a sum of 65535 becomes
     * -1. This cast is what gives the signed two-byte type its sign.
     */
    protected static short convertToShort(byte[] buff, int start, int len) {
        long ret = 0;

        for (int idx = 0; idx < len; idx++) {
            ret += (long) Math.pow(256, idx) * Tools.toInt(buff[start + idx]);
        }

        return (short) ret;
    }

    /**
     * Works like convertToShort but keeps the low 32 bits, so a four-byte sum of 4294967295
     * becomes -1.
     */
    protected static int convertToInt(byte[] buff, int start, int len) {
        long ret = 0;

        for (int idx = 0; idx < len; idx++) {
            ret += (long) Math.pow(256, idx) * Tools.toInt(buff[start + idx]);
        }

        return (int) ret;
    }

    protected static long convertToLong(byte[] buff, int start, int len) {
        long ret = 0;

        for (int idx = 0; idx < len; idx++) {
            ret += (long) Math.pow(256, idx) * Tools.toInt(buff[start + idx]);
        }

        return ret;
    }

    /**
     * Writes the most significant byte first, the reverse of the order the convertTo methods read.
     * Example: 0x1234 with nCount 2 gives 0x12, 0x34, and -1 gives 0xFF, 0xFF. A byte that would
     * exceed 255 is pinned to 255, so 70000 in two bytes yields 0xFF, 0x70.
     */
    protected static String toByteArrayString(long src, int nCount) {
        long dwMod, dwData;
        byte bVal[] = new byte[nCount];

        for (int n = 0; n < nCount; n++) {
            // Weight of byte n is 256 to the power (nCount - 1 - n): with nCount 2, the first byte
            // divides by 256 and the second by 1.
            dwMod = (long) Math.pow(256, (nCount - n - 1));
            dwData = src;
            dwData = Math.floorDiv(dwData, dwMod);
            if (dwData > 255) {
                dwData = 255;
            }

            bVal[n] = (byte) dwData;
            // Keeps only the remainder below this byte's weight for the smaller positions.
            // floorMod keeps it non-negative, which is how -1 ends up as 0xFF in each byte.
            src = Math.floorMod(src, dwMod);
        }

        return Tools.byteArrayToHexString(bVal, 0, nCount);
    }

    /**
     * 依oid的屬性型別解析cont, 設定並回傳其值
     *
     * @param oid
     * @param cont
     * @return
     */
    protected static String parseAttr(OID oid, byte[] cont) {
        long l_ret = 0;
        int n_ret = 0;
        String _v;
        // len follows the type through getAttrValueLenFromType, and cont must hold at least that
        // many bytes or the conversion throws.
        int len = getAttrValueLenFromType(oid.haAttrType);
        // For cluster 0x0012 the ratio is cast to int and passed to Tools.chkFlag, and the value
        // becomes 1 or 0. For other clusters the raw value is multiplied by the ratio.
        boolean isNode = (oid.haClusterId == 0x0012);

        // A type not listed below keeps the default value, and that default is still stored on the
        // oid.
        _v = oid.haDefaultValue;
        switch (oid.haAttrType) {
            case 0x10:
            case 0x18:
            case 0x20:
            case 0x28:
                /* 1 byte */
                n_ret = (oid.haAttrType == 0x28) ? cont[0] : Tools.toInt(cont[0]);
                // The scaled value is truncated to a whole number before formatting, so raw 47
                // with ratio 0.5 formats as 23.0, not 23.5.
                n_ret = (isNode == true ? ((Tools.chkFlag(n_ret, (int) oid.haValueRatio)) ? 1 : 0) : (int) (n_ret * oid.haValueRatio));
                _v = String.format(oid.haValueFormat, (float) n_ret);

                break;
            case 0x21:
                /* 2 byte */
                n_ret = convertToUShort(cont, 0, len);
                n_ret = (isNode == true ? ((Tools.chkFlag(n_ret, (int) oid.haValueRatio)) ? 1 : 0) : (int) (n_ret * oid.haValueRatio));
                _v = String.format(oid.haValueFormat, (float) n_ret);
                break;
            case 0x23:
                /* 4 byte */
                l_ret = convertToUInt(cont, 0, len);
                l_ret = (isNode == true ? ((Tools.chkFlag((int) l_ret, (int) oid.haValueRatio)) ? 1 : 0) : (long) (l_ret * oid.haValueRatio));
                _v = String.format(oid.haValueFormat, (float) l_ret);
                break;
            case 0x27:
                /* 8 byte */
                l_ret = convertToULong(cont, 0, len);
                l_ret = (isNode == true ? ((Tools.chkFlag((int) l_ret, (int) oid.haValueRatio)) ? 1 : 0) : (long) (l_ret * oid.haValueRatio));
                _v = String.format(oid.haValueFormat, (float) l_ret);
                break;
            case 0x29:
                n_ret = convertToShort(cont, 0, len);
                n_ret = (isNode == true ? ((Tools.chkFlag(n_ret, (int) oid.haValueRatio)) ? 1 : 0) : (int) (n_ret * oid.haValueRatio));
                _v = String.format(oid.haValueFormat, (float) n_ret);
                break;
            case 0x2B:
                n_ret = convertToInt(cont, 0, len);
                n_ret = (isNode == true ? ((Tools.chkFlag(n_ret, (int) oid.haValueRatio)) ? 1 : 0) : (int) (n_ret * oid.haValueRatio));
                _v = String.format(oid.haValueFormat, (float) n_ret);
                break;
            case 0x2F:
                l_ret = convertToLong(cont, 0, len);
                l_ret = (isNode == true ? ((Tools.chkFlag((int) l_ret, (int) oid.haValueRatio)) ? 1 : 0) : (long) (l_ret * oid.haValueRatio));
                _v = String.format(oid.haValueFormat, (float) l_ret);
                break;
        }

        // The result is stored on the oid as well as returned.
        oid.setValue(_v);

        return _v;
    }

    /**
     * 根據value值，轉換成該oid定義的資料格式...
     *
     * @param oid
     * @param value
     * @return
     */
    public static String valueToByteArrayString(OID oid, String value) {
        // Reverses parseAttr's scaling: "12" with ratio 0.5 gives 24, truncated toward zero, then
        // written most significant byte first in the type's width. So type 0x21 yields 0x00, 0x18.
        // A non-numeric value throws NumberFormatException, and a type of length 0 yields no
        // bytes.
        int nValueLen = getAttrValueLenFromType(oid.haAttrType);
        long dwData = (long) (Double.parseDouble(value) / oid.haValueRatio);
        return toByteArrayString(dwData, nValueLen);
    }

    @Override
public void parse(String topic, byte[] payload, int length) {
    try {
        // Payload bytes are decoded with the platform default charset.
        String szStr = new String(payload);
        Log.d("Recv [%s] %s", topic, szStr);

        String[] topicComp = topic.split("/");

        // A topic with at least seven segments whose fourth is "req" has its first four segments
        // dropped. So "a/b/c/req/x/y/z" is read as "x/y/z", giving type "y" and mac "z".
        if (topicComp.length >= 7) {
            if (topicComp[3].compareTo("req") == 0) {
                StringBuilder sb = new StringBuilder();
                for (int idx = 4; idx < topicComp.length; idx++) {
                    if (sb.length() > 0) {
                        sb.append("/");
                    }
                    sb.append(topicComp[idx]);
                }
                topicComp = sb.toString().split("/");
            }
        }

        String szType, szMac;
        // Needs at least three segments; a shorter topic throws here and is only logged by the
        // catch below.
        szType = topicComp[1];
        szMac = topicComp[2].split("_")[0];  //只取'_'之前的部分

        boolean isFound = false;
        CtrlableInfo[] ci = _gateway.getCtrlableGatewayList();
        // Only the part before '_' of each controllable gateway's mac is compared. The first match
        // takes the topic's type, and a mac with no match drops the message.
        for (int idx = 0; idx < ci.length; idx++) {
            if (ci[idx].mac.split("_")[0].compareTo(szMac) == 0) {
                ci[idx].type = szType;
                isFound = true;
                break;
            }
        }
        if (isFound == false) {
            Log.w("Mac CAN'T CONTROL!!!!!!. Topic=" + topic);
            return;
        }

        // Keys are tried in the order report, infos, event. The first one present decides the
        // handler, and a payload with none of them is ignored.
        JsonHelper jsHelper = new JsonHelper(szStr);
        String szKey = "report";
        String szVal = jsHelper.getString(szKey, null);
        if (szVal != null) {
            parseReport(szMac, szVal);
            return;
        }
        szKey = "infos";
        szVal = jsHelper.getString(szKey, null);
        if (szVal != null) {
            parseNodeList(szMac, szVal);
            return;
        }
        szKey = "event";
        szVal = jsHelper.getString(szKey, null);
        if (szVal != null) {
            parseEvent(szMac, szVal);
            return;
        }
    } catch (Exception e) {
        Log.e(e);
    }
}

    /**
     * Groups attribute types by value width in bytes. Any other type gives 0, which makes
     * conversions read nothing and encodings empty.
     */
    protected static int getAttrValueLenFromType(int byType) {
        int nRet = 0;
        switch (byType) {
            case 0x08:
            case 0x10:
            case 0x18:
            case 0x20:
            case 0x28:
            case 0x30:
                nRet = 1;
                break;
            case 0x09:
            case 0x19:
            case 0x21:
            case 0x29:
            case 0x31:
            case 0x38:
                nRet = 2;
                break;
            case 0x0B:
            case 0x1B:
            case 0x23:
            case 0x2B:
            case 0x39:
                nRet = 4;
                break;
            case 0x0F:
            case 0x1F:
            case 0x27:
            case 0x2F:
            case 0x3A:
                nRet = 8;
                break;
        }
        return nRet;
    }

    @Override
    public byte[] genCommand(SessionId ctrlableId, byte nodeId, String nodeMac, int oidId, int attribute, byte[] value) {
        return null;
    }

    @Override
    public boolean isAuthSuccessful() {
        return false;
    }

    @Override
    public void reset() {
    }

    protected abstract void parseNodeList(String szMac, String szVal) throws org.json.JSONException;

    protected abstract void parseReport(String szMac, String szVal) throws org.json.JSONException;

    protected abstract void parseEvent(String szMac, String szVal) throws org.json.JSONException;

}
